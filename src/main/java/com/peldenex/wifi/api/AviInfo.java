/*
 * Public class with no fields or methods; only the default constructor exists.
 */
package com.peldenex.wifi.api;

public class AviInfo {

}
