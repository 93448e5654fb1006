/*
 * Reads an HTML or XHTML file, optionally tidied by HtmlCleaner into a cached XML copy, and walks
 * it with an XmlPullParser to build a tree of Container, Image and Text elements plus the title
 * and stylesheets. The constructor opens a reader, pushes the "body" root onto the stack, runs
 * parse, then pops the root. parse dispatches start tags, end tags and text to handlers that share
 * the step fields, the id counter and the stack. Title, creator and publisher start as empty
 * strings.
 */
package com.zensara.easyread.book.model.xml;

import com.zensara.easyread.book.element.Container;
import com.zensara.easyread.book.element.Element;
import com.zensara.easyread.book.element.Image;
import com.zensara.easyread.book.element.Text;
import com.zensara.easyread.util.fileutil.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleXmlSerializer;
import org.htmlcleaner.TagNode;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParser {
	private enum ParseStep {
		INVALID_STEP,
		HEAD_BEGIN,
		HEAD_TITLE_BEGIN,
		HEAD_TITLE_END,
		HEAD_CSS_BEGIN,
		HEAD_CSS_END,
		HEAD_END,
		BODY_BEGIN,
		ELEMENT_BEGIN,
		ELEMENT_END,
		BODY_END};
		
	private String m_path;
	private String m_title = "";
	private String m_creator = "";
	private String m_publisher = "";
	
	private int m_id = 1;
	
	ParseStep m_parseStep = ParseStep.INVALID_STEP;
	ParseStep m_parseSubStep = ParseStep.INVALID_STEP;
	List<String> m_cssHrefs = new ArrayList<String>();
	List<String> m_cssContents = new ArrayList<String>();
	
	Element m_rootElement;
	Stack<Element> m_stack;
	
	/**
	 * With no reader, the stack is never created and parsing is skipped, leaving an empty body
	 * root and empty CSS lists.
	 */
	public XmlParser(String fileName, boolean doClean) {
		m_path = FileUtil.getPath(fileName);
		
		m_rootElement = new Container(m_id++, "body");
        Reader reader = getReader(fileName, doClean);
        if (reader != null) {
			m_stack = new Stack<Element>();
			m_stack.push(m_rootElement);
	
            parse(reader);
			m_stack.pop();
		}
	}
	
	/**
	 * Uses the raw file or, with doClean, a clean-<name> copy in the same directory that is
	 * created once and reused. A failed write falls back to an in-memory string, and any other
	 * IOException gives null.
	 */
	private Reader getReader(String fileName, boolean doClean) {
        Reader reader = null;

        try {
            if (doClean) {
                String path = FileUtil.getPath(fileName);
                String name = FileUtil.getFileName(fileName);
                String newFileName = path + "/clean-" + name;
                if (!FileUtil.fileExist(newFileName)) {
                    HtmlCleaner cleaner = new HtmlCleaner();

                    TagNode node = cleaner.clean(new File(fileName), "UTF-8");

                    SimpleXmlSerializer serializer = new SimpleXmlSerializer(cleaner.getProperties());
                    try {
                        serializer.writeToFile(node, newFileName);
                        reader = XmlParserUtil.getXmlReader(newFileName);
                    } catch (IOException e) {
                        e.printStackTrace();
                        String html = serializer.getAsString(node);
                        reader = new StringReader(html);
                    }
                } else {
                    reader = XmlParserUtil.getXmlReader(newFileName);
                }
            } else {
                reader = XmlParserUtil.getXmlReader(fileName);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return reader;
    }
	
	private void parse(Reader reader ) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Without namespace processing, getName returns each tag as written, prefix included,
			// so the head and body checks compare raw names.
			factory.setNamespaceAware(false);
	
	 		XmlPullParser xParser = factory.newPullParser();
	 		xParser.setInput(reader);
	 		
			// The first event is START_DOCUMENT; it and any event other than start tag, end tag or
			// text is ignored. The loop stops at END_DOCUMENT or at the first exception, keeping
			// the partial tree.
			for (int eventType = xParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xParser.next()) {
				if (eventType == XmlPullParser.START_TAG) {
					onTagStarted(xParser);
				} else if (eventType == XmlPullParser.END_TAG) {
					onTagEnded(xParser);
				} else if (eventType == XmlPullParser.TEXT) {
					onTextElement(xParser);
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Head and body tags only switch the section. Other tags are handled only while inside one of
	 * the two, and names compare ignoring case.
	 */
	private void onTagStarted(XmlPullParser xParser) {
		String tagName = xParser.getName();
		if (tagName.compareToIgnoreCase("head") == 0) {
			m_parseStep = ParseStep.HEAD_BEGIN;
		} else if (tagName.compareToIgnoreCase("body") == 0) {
			m_parseStep = ParseStep.BODY_BEGIN;
		} else if (m_parseStep == ParseStep.HEAD_BEGIN) {
			onHeadElementStarted(xParser, tagName);
		} else if (m_parseStep == ParseStep.BODY_BEGIN) {
			onBodyElementStarted(xParser, tagName);
		}
	}

	/**
	 * attribute returns an empty string when the attribute is absent, so a text/css link or style
	 * without href is taken as inline CSS and its text is captured.
	 */
	private void onHeadElementStarted(XmlPullParser xParser, String tagName) {
		if (tagName.compareToIgnoreCase("title") == 0) {
			m_parseSubStep = ParseStep.HEAD_TITLE_BEGIN;
		} else if (isCssElement(tagName, XmlParserUtil.attribute(xParser, "type"))) {
			String href = XmlParserUtil.attribute(xParser, "href");
			if (href.length() == 0) {
				m_parseSubStep = ParseStep.HEAD_CSS_BEGIN;
			} else {
				addCssHref(href);
			}	
		}
	}
	
	private boolean isCssElement(String tagName, String type) {
		return (tagName.compareToIgnoreCase("link") == 0 && type.compareToIgnoreCase("text/css") == 0) 
			|| (tagName.compareToIgnoreCase("style") == 0 && type.compareToIgnoreCase("text/css") == 0);
	}
	
	/**
	 * Relative hrefs are joined to the document directory; http hrefs become <dir>/<hashCode>.css,
	 * so one URL always maps to the same file name.
	 */
	private void addCssHref(String href) {
		if (href.length() == 0) {
			return;
		}
		
		if (!href.startsWith("http")) {
			m_cssHrefs.add(m_path + "/" + href);
		} else {
			m_cssHrefs.add(m_path + "/" + href.hashCode() + ".css");
		}
	}
	
	private void onBodyElementStarted(XmlPullParser xParser, String tagName) {
		m_parseSubStep = ParseStep.ELEMENT_BEGIN;
		
		Element element = createElement(tagName);

		fillElementAttributes(xParser, element);
	}
	
	/**
	 * Each body tag pushes one container, which stays the parent until its end tag. img and image
	 * both get an img container holding an Image, and li is preceded by a wrapper and a bullet.
	 */
	private Element createElement(String tagName) {
		Element element = null;
		if (tagName.compareToIgnoreCase("img") == 0 
			|| tagName.compareToIgnoreCase("image") == 0) {
			element = pushImgContainer(m_path);
		} else {
			if (tagName.compareToIgnoreCase("li") == 0) {
				insertLiPrefix();
			}
	
			element = pushContainer(tagName);
		}
		
		return element;
	}

	private void fillElementAttributes(XmlPullParser xParser, Element element) {
		int attrCount = xParser.getAttributeCount();
		if (attrCount > 0) {
			for (int i=0; i<attrCount; i++) {
				String attrName = xParser.getAttributeName(i);
				String attrValue = xParser.getAttributeValue(i);
				if (attrName != null && attrValue != null) {
					element.addAttribute(attrName, attrValue);
				}
			}
		}
	}
	
	private Container pushImgContainer(String path) {
		Container container = pushContainer("img");
		Image img = new Image(m_id++);
		img.setSavePath(path);
		container.addChild(img);
		return container;
	}
	
	private Container pushContainer(String tag) {
		Container container = new Container(m_id++, tag);
		Element parent = m_stack.peek();
		parent.addChild(container);
		m_stack.push(container);
		return container;
	}
	
	/**
	 * Net effect is one push: li-wrapper stays on top, while li-prefix and its bullet img
	 * container are pushed and popped inside it. The li that createElement pushes next then
	 * becomes the wrapper's child.
	 */
	private void insertLiPrefix() {
		pushContainer("li-wrapper").addAttribute("style", "padding:0px;margin:0px;");
		
		Container container = pushContainer("li-prefix");
		String styleValue = "float:left;border:0px solid blue;height:1.5em;padding-top:0.2em;margin-left:15px;margin-right:5px;";
		container.addAttribute("style", styleValue);
		
		container = pushImgContainer("");
		container.addAttribute("src", ":li-prefix");
		container.addAttribute("style", "text-align:left; height:0.8em; width:0.8em;");
		
		popContainer();
		popContainer();
	}

    private void onTagEnded(XmlPullParser xParser) {
        String tagName = xParser.getName();
        if (tagName.compareToIgnoreCase("head") == 0) {
            m_parseStep = ParseStep.HEAD_END;
        } else if (tagName.compareToIgnoreCase("body") == 0) {
            m_parseStep = ParseStep.BODY_END;
        } else if (m_parseStep == ParseStep.HEAD_BEGIN) {
            if (tagName.compareToIgnoreCase("title") == 0) {
                m_parseSubStep = ParseStep.HEAD_TITLE_END;
            } else if (tagName.compareToIgnoreCase("style") == 0) {
                m_parseSubStep = ParseStep.HEAD_CSS_END;
            }
        } else if (m_parseStep == ParseStep.BODY_BEGIN) {
            onElmentEnded(xParser);
        }
    }

    /**
     * Pops the ended element; for li it also pops the li-wrapper beneath it, matching the two
     * levels pushed at its start.
     */
    private void onElmentEnded(XmlPullParser xParser) {
        m_parseSubStep = ParseStep.ELEMENT_END;

        Element element = m_stack.peek();
        popContainer();
        if (element.tag().compareToIgnoreCase("li") == 0) {
            popContainer();
        }
    }

    private void popContainer() {
        m_stack.pop();
    }

	/**
	 * Title text is trimmed and replaces the title, and inline CSS is appended as one entry per
	 * event. Body text, including text after a closing tag, goes to whatever container is on top.
	 */
	private void onTextElement(XmlPullParser xParser) {
		String text = xParser.getText();
		switch (m_parseSubStep)
		{
		case HEAD_TITLE_BEGIN:
			m_title = text.trim();
			break;
		case HEAD_CSS_BEGIN:
			m_cssContents.add(text);
			break;
		case ELEMENT_BEGIN:
		case ELEMENT_END:
			addTextElement(text);
			break;
		default:
			if (m_parseStep == ParseStep.BODY_BEGIN && m_parseSubStep == ParseStep.ELEMENT_BEGIN) {
				addPContainerWith(text);
			}
			break;
		}
	}

	private void addTextElement(String text) {
		// Drops only empty text and a lone newline; indentation whitespace still becomes a Text
		// node.
		if (text.length() <= 0 || text.equals("\n")) {
			return;
		}
		
		Element element = new Text(m_id++);
		element.setText(text);
		
		Element parent = m_stack.peek();
		parent.addChild(element);
	}

	private void addPContainerWith(String text) {
		if (text.length() <= 0 || text.trim().length() <= 0) {
			return;
		}		
		
		pushContainer("p");
		addTextElement(text);
		popContainer();
	}
	
	public String savePath()
	{
		return m_path;
	}
	
	public String title()
	{
		return m_title;
	}
	
	public String publisher()
	{
		return m_publisher;
	}
	
	public String creator()
	{
		return m_creator;
	}
	
	public List<String> cssHrefs()
	{
		return m_cssHrefs;
	}
	
	public List<String> cssContents()
	{
		return m_cssContents;
	}
	
	public Element rootElement()
	{
		return m_rootElement;
	}
}
