/*
 * Holds four consecutive int identifier constants as static final fields, each one greater than
 * the one before it.
 */
package resources;

public abstract class ResourceIdGroupC {

    public static final int firstId = 2131493042;
    
    public static final int secondId = 2131493043;
    
    public static final int thirdId = 2131493044;
    
    public static final int fourthId = 2131493045;
}
