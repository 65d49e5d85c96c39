/*
 * Declares an empty class with no fields or methods.
 */
package com.fendator.medplat_security.common.util;

public class FlyWayScriptGeneratorForMedplatSecurity {
}
