// Stand-in for Firebase's Kotlin entry point (not on these machines).
package com.google.firebase

object Firebase
