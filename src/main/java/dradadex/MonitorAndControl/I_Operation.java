package dradadex.MonitorAndControl;

/**
 * A comparison of a statistic with an operand, named by its operator
 * string.
 */
public interface I_Operation {

    /**
     * Applies the operation to the statistic's elements and the operand.
     */
    public boolean statOp(Object obj1, Object obj2);

    public String getOpString();
}
