/*
 * Declares an empty public class with no fields or methods.
 */
package com.cymetra.arbaeen.android.Services;

public class JobScheduler {
}
