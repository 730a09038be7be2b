/*
 * Holds one integer and one string result in public, mutable fields.
 */
package com.bralaza.runlogcom.libs;

public class GenericResponse {
    public Integer rsInt;
    public String rsString;
}
