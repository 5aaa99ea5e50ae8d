/*
 * An interface that declares no methods, so implementing it adds no behavior.
 */
package com.ixlato.api.content;

public interface DhContentLoadCallback{
}
