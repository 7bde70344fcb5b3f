/*
 * An empty FileProvider subclass; all URI serving comes from the androidx base class.
 */
package ca.velnerix.scan

import androidx.core.content.FileProvider

class LabelScanFileProvider : FileProvider()
