package de.draneren.cryocore.client.shadow.mozilla.javascript;

/**
 * Marker interface for JavaScript symbols.
 *
 */

public interface Symbol {}
