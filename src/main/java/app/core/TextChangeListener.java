package app.core;

public interface TextChangeListener {
}
