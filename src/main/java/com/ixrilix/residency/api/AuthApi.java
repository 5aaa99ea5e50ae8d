/*
 * Declares a class in the api package with no fields or methods.
 */
package com.ixrilix.residency.api;

public class AuthApi {
}
