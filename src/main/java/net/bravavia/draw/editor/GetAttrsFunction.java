/*
 * Single-method interface turning a jsoup Element into a name-to-value attribute map.
 */
package net.bravavia.draw.editor;

import java.util.Map;

import org.jsoup.nodes.Element;

@FunctionalInterface
public interface GetAttrsFunction {
    Map<String, Object> getAttrs(final Element element);
}
