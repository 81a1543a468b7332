/*
 * Holds four consecutive int identifier constants as static final fields, each one greater than
 * the one before it.
 */
package resources;

public abstract class ResourceIdGroupD {

    public static final int firstId = 2131886593;
    
    public static final int secondId = 2131886594;
    
    public static final int thirdId = 2131886595;
    
    public static final int fourthId = 2131886596;
}
