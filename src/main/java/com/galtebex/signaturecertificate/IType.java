package com.galtebex.signaturecertificate;

/**
 * Marker for the card models that the app side keeps.
 */
public interface IType {
}
