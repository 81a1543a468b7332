/*
 * Holds three int identifier constants in an abstract class that declares nothing else.
 */
package resources;

public abstract class ResourceIdGroupA {

    public static final int firstId = 2131230783;
    
    public static final int secondId = 2131230997;
    
    public static final int thirdId = 2131231001;
}
