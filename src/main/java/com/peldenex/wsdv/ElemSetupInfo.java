/*
 * Declares an empty public class with no fields or methods.
 */
package com.peldenex.wsdv;

public class ElemSetupInfo {
}
