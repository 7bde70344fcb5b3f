package ca.velnerix.scan

import java.io.Serializable

/** An empty, serializable input for a file request. */
class ScanFileRequest : Serializable
