/*
 * A three-valued setting whose constants carry no fields or methods of their own.
 */
package app.serial;

public enum PolymorphicMode {

    NONE,

    ALL_JSON_OBJECTS,

    POLYMORPHIC;
}
