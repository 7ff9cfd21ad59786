/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.dravatix.billing;

public final class Manifest {
}
