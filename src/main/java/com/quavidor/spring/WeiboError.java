/*
 * Declares an empty public class with no fields or methods.
 */
package com.quavidor.spring;

public class WeiboError {
}
