/*
 * Empty class that declares no fields or methods of its own.
 */
package com.ixrilix.residency.api.responses;

public class StorySingleResponseItem {
}
