/*
 * Two enum constants that serve as jdk.dynalink Namespace values.
 */
package de.draneren.cryocore.client.shadow.mozilla.javascript.optimizer;

import jdk.dynalink.Namespace;

public enum RhinoNamespace implements Namespace {
    NAME, MATH
}
