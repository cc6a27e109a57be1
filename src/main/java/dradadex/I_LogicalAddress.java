package dradadex;

import java.io.Serializable;

/**
 * The address of a node in the overlay. Implementations compare by value
 * and print as text.
 */
public interface I_LogicalAddress extends Serializable {
}
