/*
 * Wraps a label string with value equality: equals and hashCode follow the label alone, so the
 * label must not be null.
 */
package app.core;

public final class FileLabel {
  public final String label;

  public FileLabel(String fileLabel) {
    label = fileLabel;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof FileLabel) {
      return label.equals(((FileLabel) obj).label);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return label.hashCode();
  }

  @Override
  public String toString() {
    return label;
  }
}
