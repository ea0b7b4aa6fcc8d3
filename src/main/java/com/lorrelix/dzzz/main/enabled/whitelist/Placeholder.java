/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.lorrelix.dzzz.main.enabled.whitelist;

class Placeholder {
}
