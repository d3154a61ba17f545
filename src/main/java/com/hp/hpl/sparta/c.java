/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.hp.hpl.sparta;

class c {}
