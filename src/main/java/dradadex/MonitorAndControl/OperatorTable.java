package dradadex.MonitorAndControl;

import java.util.Vector;

import org.w3c.dom.Element;

public class OperatorTable {
    /**
     * Static, so each new OperatorTable replaces this list for every instance; all share the one
     * built last.
     */
    private static Vector operators;

    public OperatorTable() {
	operators = new Vector();
	loadStandardOperations();
    }

    /**
     * Load the standard operations equal, greater or equal, less or equal,
     * not equal and mod equal to the operator table.
     */
    private void loadStandardOperations() {
	addOperation(new EqualOp());
	addOperation(new GreaterEqualOp());
	addOperation(new LessEqualOp());
	addOperation(new NotEqualOp());
	addOperation(new ModEqu());
    }

    public int getLength() {
	return operators.size();
    }

    /**
     * Get the operation for an index.
     * 
     * @param index
     *            The index into the operation table.
     * @return The operation string, or null if no such index exists.
     */
    public String getOperator(int index) {
	// Only an index past the end returns null; a negative index makes elementAt throw.
	if (index >= operators.size()) {
	    return null;
	}
	return ((I_Operation) operators.elementAt(index)).getOpString();
    }

    public I_Operation getOperation(String opString) {
	// Matching ignores case, so "MOD" finds "mod"; the earliest added operation wins, and null
	// means no match.
	for (int ii = 0; ii < operators.size(); ii++) {
	    if (((I_Operation) operators.elementAt(ii)).getOpString()
		.equalsIgnoreCase(opString)) {
		return (I_Operation) operators.elementAt(ii);
	    }
	}
	return null;
    }

    public boolean addOperation(I_Operation op) {
	// Duplicates are found through the argument's equals. EqualOp and ModEqu compare by operator
	// string; the other operations compare by identity, so a fresh instance of them is always
	// added.
	if (operators.contains(op)) {
	    return false;
	}
	operators.add(op);
	return true;
    }

    /**
     * This class gives the == operation for stats monitoring. This checks that
     * the stat value is equal to the requested operand.
     */
    public class EqualOp implements I_Operation {
	public boolean statOp(Object obj1, Object obj2) {
	    Element[] statNodes = (Element[]) obj1;
	    // Only the first stat node is used, and it must have a child node holding the stat text.
	    Element statElement = statNodes[0];
	    String statVal = statElement.getFirstChild().getNodeValue();
	    // Exact text comparison, so "07" does not equal "7".
	    if (!statVal.equals(obj2)) {
		return false;
	    }
	    else
		return true;
	}

	public String getOpString() {
	    return "==";
	}

	public boolean equals(Object o) {
	    if (!(o instanceof I_Operation)) {
		return false;
	    }
	    return ((I_Operation) o).getOpString().equals(getOpString());
	}
    }

    /**
     * This class gives the != operation for stats monitoring. This checks that
     * the stat value is not equal to the requested operand.
     */
    public class NotEqualOp implements I_Operation {
	public boolean statOp(Object obj1, Object obj2) {
	    Element[] statNodes = (Element[]) obj1;
	    Element statElement = statNodes[0];
	    String statVal = statElement.getFirstChild().getNodeValue();
	    String operand = (String) obj2;
	    if (statVal.equals(operand)) {
		return false;
	    }
	    else {
		return true;
	    }
	}

	public String getOpString() {
	    return "!=";
	}
    }

    /**
     * This class implements the <= operation for stats monitoring. This returns
     * true if the val of the stat is <= to the requested operand.
     */
    public class LessEqualOp implements I_Operation {
	public boolean statOp(Object obj1, Object obj2) {
	    Element[] statNodes = (Element[]) obj1;
	    Element statElement = statNodes[0];
	    String statVal = statElement.getFirstChild().getNodeValue();
	    String operand = (String) obj2;
	    // Equal text matches before parsing, so non-numeric values can still match. Otherwise both
	    // sides must parse as long: "07" <= "7" is true, and any unparsable side gives false.
	    if (statVal.equals(operand)) {
		return true;
	    }
	    else {
		try {
		    long value = Long.parseLong(statVal);
		    long upperBound = Long.parseLong(operand);
		    if (value > upperBound) {
			return false;
		    }
		    else {
			return true;
		    }
		}
		catch (NumberFormatException e) {
		    return false;
		}
	    }
	}

	public String getOpString() {
	    return "<=";
	}
    }

    /**
     * This class implements the >= operation for stats monitoring. This returns
     * true if the val of the stat is >= to the requested operand.
     */
    public class GreaterEqualOp implements I_Operation {
	public boolean statOp(Object obj1, Object obj2) {
	    Element[] statNodes = (Element[]) obj1;
	    Element statElement = statNodes[0];
	    String statVal = statElement.getFirstChild().getNodeValue();
	    String operand = (String) obj2;
	    // Same order as <=: equal text first, then numeric comparison.
	    if (statVal.equals(operand)) {
		return true;
	    }
	    else {
		try {
		    long value = Long.parseLong(statVal);
		    long lowerBound = Long.parseLong(operand);
		    if (value < lowerBound) {
			return false;
		    }
		    else {
			return true;
		    }
		}
		catch (NumberFormatException e) {
		    return false;
		}
	    }
	}

	public String getOpString() {
	    return ">=";
	}
    }

    /**
     * This class implements the mod equal operation for stats monitoring. This
     * returns true if the stat value is divisible by the requested operand.
     */
    public class ModEqu implements I_Operation {

	public boolean statOp(Object obj1, Object obj2) {
	    Element[] statNodes = (Element[]) obj1;
	    Element statElement = statNodes[0];
	    String firstArg = statElement.getFirstChild().getNodeValue();
	    String secondArg = (String) obj2;
	    // Parse failures are not caught here, and a divisor of "0" throws ArithmeticException. For
	    // example, "12" mod "4" is true, while "-6" mod "4" leaves -2, so it is false.
	    int dividend = Integer.parseInt(firstArg);
	    int divisor = Integer.parseInt(secondArg);
	    if ((dividend % divisor) == 0) {
		return true;
	    }
	    else {
		return false;
	    }
	}

	public String getOpString() {
	    return "mod";
	}

	public boolean equals(Object o) {
	    if (!(o instanceof I_Operation)) {
		return false;
	    }
	    return ((I_Operation) o).getOpString().equals(getOpString());
	}
    }

}
