// Stand-in for the Android liblouis wrapper's table names (not on Maven Central).
package org.liblouis;

public enum TranslationTable
{
	EN_US_G1
}
