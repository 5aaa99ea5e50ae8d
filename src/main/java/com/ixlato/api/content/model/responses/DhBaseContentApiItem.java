package com.ixlato.api.content.model.responses;

/**
 * Common base of the content api responses. The responses read nothing from the envelope
 * ("success", "message"), so it declares no fields.
 */
public abstract class DhBaseContentApiItem {
}
