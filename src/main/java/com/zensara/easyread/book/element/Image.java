/*
 * Leaf element for an image whose source sits on its parent: src() reads the parent's "src"
 * attribute and, once a save path is set, turns it into a file path under that directory.
 */
package com.zensara.easyread.book.element;

public class Image extends BaseElement {
	private String m_savePath;

	public Image() {
		init();
	}

	public Image(int id) {
		super.setId(id);
		init();
	}

	private void init() {
		super.setType(ElementType.ELEMENT_TYPE_IMGTEXT);
		super.setTag("imgText");
		m_savePath = "";
	}

	public void setSavePath(String path) {
		m_savePath = path;
	}

	@Override
	public String src() {
		String value = this.parent().attribute("src");
		if (value != null) {
			// With an empty save path the raw value is returned. A relative value is joined to the
			// path, e.g. /books/a and img/p.png give /books/a/img/p.png. A value starting with
			// http, which includes https, becomes the path, the value's hash code and its
			// extension.
			if ((value.compareToIgnoreCase(":li-prefix") != 0) &&
				m_savePath.length() > 0) {
				if (!value.startsWith("http")) {
					value = m_savePath + "/" + value;
				} else {
					int pos = value.lastIndexOf(".");
					if (pos > 0) {
						// Takes at most four characters from the last dot. Shorter endings such
						// as ".js" are kept whole.
						String extendName = value.substring(pos, Math.min(pos + 4, value.length()));
						if (extendName.length() > 0) {
							value = m_savePath + "/" + value.hashCode() + extendName;
						}
					}
				}
			}
		} else {
			value = "";
		}
		return value;
	}

	@Override
	public String attribute(String name) {
		return (name.compareTo("src") == 0) ? src() : super.attribute(name);
	}

	@Override
	public String text() {
		return "\n";
	}
}
