/*
 * Declares an empty package-private class with no members.
 */
package com.fsn.cauly.blackdragoncore.utils;

class UtilsStub {}
