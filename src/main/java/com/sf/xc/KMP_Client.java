/*
 * Empty public class that declares no fields, constructors or methods.
 */
package com.sf.xc;

public class KMP_Client
{
}
