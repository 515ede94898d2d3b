// Stand-in for Firebase Authentication's AuthResult (not on Maven Central).
package com.google.firebase.auth;

public interface AuthResult
{
}
