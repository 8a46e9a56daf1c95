package DorneTra;

/**
 * The object whose trigger plays an action.
 */
public interface SPIT_Object_Interface {
}
