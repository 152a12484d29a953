/*
 * Abstract list of annotations that can each be read, given new text, or deleted.
 */
package unnamed;

public abstract class AnnotationList
{
    public abstract Annotation[] getItems();
    
    public abstract boolean setText(final Annotation annotation, final String text);
    
    public abstract boolean delete(final Annotation annotation);
}
