package net.bravavia.draw.editor;

/**
 * Interface with only 1 declaration of the toDOM method.
 */
@FunctionalInterface
public interface ToDOMFunction {
    /**
     * Converts the contents of the passed <code>HasAttrs</code> instance into an XML token.
     * 
     * @param node The node to convert to XML.
     * @return A <code>DOMOutputSpec</code> containing the resulting XML node.
     */
    DOMOutputSpec toDOM(final HasAttrs node);
}
