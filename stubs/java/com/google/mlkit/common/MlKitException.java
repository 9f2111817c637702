// Stand-in for ML Kit (com.google.mlkit), which no registry here serves: its checked exception.
package com.google.mlkit.common;

public class MlKitException extends Exception {
}
