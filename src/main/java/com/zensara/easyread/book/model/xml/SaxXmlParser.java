/*
 * Reads an HTML or XHTML file, optionally tidied into an XML copy by HtmlCleaner, and uses SAX to
 * turn it into a tree of Container, Image and Text elements, along with the page title and its
 * stylesheets. The constructor does all the work: getReader picks the source, parse runs the SAX
 * reader, and the inner XmlHandler builds the tree from the callbacks. The handler builds under a
 * fixed "body" root, using a stack whose top is the current parent. Two step fields track whether
 * parsing is in the head or the body, and what incoming text belongs to. The public accessors only
 * read the handler's results.
 */
package com.zensara.easyread.book.model.xml;

import android.util.Log;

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

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleXmlSerializer;
import org.htmlcleaner.TagNode;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SaxXmlParser {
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
		
	private XmlHandler m_handler;

	/**
	 * Parsing runs synchronously here. The handler is created before the reader, so if getReader
	 * yields null and parsing is skipped, the accessors still return an empty body root, empty CSS
	 * lists and a null title.
	 */
	public SaxXmlParser(String fileName, boolean doClean) {
		m_handler = new XmlHandler(fileName);
		
		Reader reader = getReader(fileName, doClean);
		if (reader != null) {
			parse( new InputSource(reader));
		}
	}
	
	/**
	 * Returns a reader for the raw file, or, with doClean, for a copy named clean-<name> in the
	 * same directory. That copy is written once and reused while it exists, so later edits to the
	 * source are not seen. An IOException outside the write fallback, including one from cleaning,
	 * yields null.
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
	
	private void parse(InputSource is) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			
	        XMLReader xmlReader = parser.getXMLReader();
	        // do not resolve external entities from the parsed document
	        try {
	            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        } catch (SAXException e) {
	            e.printStackTrace();
	        }
	        xmlReader.setContentHandler(m_handler);
	        xmlReader.parse(is);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String savePath()
	{
		return m_handler.savePath();
	}
	
	public String title()
	{
		return m_handler.title();
	}
	
	public String publisher()
	{
		return m_handler.publisher();
	}
	
	public String creator()
	{
		return m_handler.creator();
	}
	
	public List<String> cssHrefs()
	{
		return m_handler.cssHrefs();
	}
	
	public List<String> cssContents()
	{
		return m_handler.cssContents();
	}
	
	public Element rootElement()
	{
		return m_handler.rootElement();
	}
	
	class XmlHandler extends DefaultHandler {
		private String m_path;
		private String m_title;
		private String m_creator;
		private String m_publisher;
		
		/**
		 * Next id, taken by every Container, Image and Text created. The root takes 1, so the
		 * first body element gets 2, and an img consumes two ids: one for its container and one
		 * for the Image.
		 */
		private int m_id = 1;
		
		/**
		 * HEAD_BEGIN or BODY_BEGIN while inside head or body; only in those two states are other
		 * tags handled.
		 */
		ParseStep m_parseStep = ParseStep.INVALID_STEP;
		ParseStep m_parseSubStep = ParseStep.INVALID_STEP;
		List<String> m_cssHrefs = new ArrayList<String>();
		List<String> m_cssContents = new ArrayList<String>();
		
		Element m_rootElement;
		/**
		 * Body start tags push and the matching end tags pop, so the top is always the parent for
		 * new nodes. The root stays at the bottom until endDocument.
		 */
		Stack<Element> m_stack;
		
		public XmlHandler(String fileName) {
			m_path = FileUtil.getPath(fileName);
			
			m_rootElement = new Container(m_id++, "body");
			m_stack = new Stack<Element>();
		}

		@Override
		public void startDocument() throws SAXException {
			m_stack.push(m_rootElement);
		}
		

		@Override
		public void endDocument() throws SAXException {
			m_stack.pop();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// This uses localName. With a non-namespace-aware SAX parser, localName can be empty,
			// and then qName is used instead.
			String tagName = (localName != null && localName.length() > 0) ? localName : qName;
			// Tag names compare ignoring case, so HEAD or Body match too. Tags seen while the step
			// is neither HEAD_BEGIN nor BODY_BEGIN, such as html itself or anything between
			// </head> and <body>, are ignored.
			if (tagName.compareToIgnoreCase("head") == 0) {
				m_parseStep = ParseStep.HEAD_BEGIN;
			} else if (tagName.compareToIgnoreCase("body") == 0) {
				m_parseStep = ParseStep.BODY_BEGIN;
			} else if (m_parseStep == ParseStep.HEAD_BEGIN) {
				onHeadElementStarted(tagName, attributes);
			} else if (m_parseStep == ParseStep.BODY_BEGIN) {
				onBodyElementStarted(tagName, attributes);
			}
		}

		private void onHeadElementStarted(String tagName, Attributes attributes) {
			if (tagName.compareToIgnoreCase("title") == 0) {
				m_parseSubStep = ParseStep.HEAD_TITLE_BEGIN;
			} else if (isCssElement(tagName, getAttribute(attributes, "type"))) {
				String href = getAttribute(attributes, "href");
				// No href means inline CSS, so the sub-step switches to capture the text that
				// follows, until endElement sees the style end tag.
				if (href.length() == 0) {
					m_parseSubStep = ParseStep.HEAD_CSS_BEGIN;
				} else {
					addCssHref(href);
				}	
			}
		}
		
		private String getAttribute(Attributes attributes, String name) {
			String attrValue = attributes.getValue(name);
			if (attrValue == null) {
				attrValue = "";
			}
			
			return attrValue;
		}
		
		/**
		 * Both tag kinds need a type attribute equal to text/css, ignoring case; a link or style
		 * without it is skipped.
		 */
		private boolean isCssElement(String tagName, String type) {
			return (tagName.compareToIgnoreCase("link") == 0 && type.compareToIgnoreCase("text/css") == 0) 
				|| (tagName.compareToIgnoreCase("style") == 0 && type.compareToIgnoreCase("text/css") == 0);
		}
		
		private void addCssHref(String href) {
			if (href.length() == 0) {
				return;
			}
			
			// Relative hrefs resolve against the document directory: with m_path p and href
			// css/a.css, the entry is p/css/a.css. Hrefs starting with http map to
			// p/<hashCode>.css, so one URL always gives the same name, which may be negative.
			if (!href.startsWith("http")) {
				m_cssHrefs.add(m_path + "/" + href);
			} else {
				m_cssHrefs.add(m_path + "/" + href.hashCode() + ".css");
			}
		}
		
		private void onBodyElementStarted(String tagName, Attributes attributes) {
			m_parseSubStep = ParseStep.ELEMENT_BEGIN;
			
			Element element = createElement(tagName);
			fillElementAttributes(element, attributes);
		}
		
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

		private void fillElementAttributes(Element element, Attributes attributes) {
			int attrCount = attributes.getLength();
			if (attrCount > 0) {
				for (int i=0; i<attrCount; i++) {
					String attrName = attributes.getQName(i);
					String attrValue = attributes.getValue(i);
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
		
		/**
		 * Links the new container under the current top, then makes it the top; each push needs
		 * exactly one later pop.
		 */
		private Container pushContainer(String tag) {
			Container container = new Container(m_id++, tag);
			Element parent = m_stack.peek();
			parent.addChild(container);
			m_stack.push(container);
			return container;
		}
		
		/**
		 * Net effect is one push, leaving li-wrapper on top. Trace: push li-wrapper, push
		 * li-prefix, push its bullet img container with src :li-prefix, then pop the img container
		 * and li-prefix. createElement then pushes li under li-wrapper.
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

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            String tagName = (localName != null && localName.length() > 0) ? localName : qName;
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
                onElmentEnded();
            }
        }

        private void onElmentEnded() {
            m_parseSubStep = ParseStep.ELEMENT_END;

            Element element = m_stack.peek();
            popContainer();
            // An li sits one level above its li-wrapper on the stack, so ending li also pops the
            // wrapper and restores the list as parent.
            if (element.tag().compareToIgnoreCase("li") == 0) {
                popContainer();
            }
        }

        private void popContainer() {
            m_stack.pop();
        }

		/**
		 * SAX may deliver one run of text over several calls, and each call is routed by the
		 * current sub-step.
		 */
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			String text = new String(ch, start, length);
			switch (m_parseSubStep)
			{
			case HEAD_TITLE_BEGIN:
				m_title = text.trim();
				break;
			case HEAD_CSS_BEGIN:
				m_cssContents.add(text);
				break;
			case ELEMENT_BEGIN:
			// ELEMENT_END covers text after a closing tag, such as the " y" in <b>x</b> y. Since b
			// is already popped, that text becomes a Text child of the element enclosing both.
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
			// Only empty text and a lone newline are dropped; a newline followed by indentation
			// still becomes a Text node.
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
		
		/**
		 * Recoverable errors and warnings are only logged, and parsing continues. fatalError keeps
		 * DefaultHandler's behaviour of throwing, which parse catches.
		 */
		@Override
		public void error(SAXParseException e) {
			Log.e("test", "XmlHandler recv SAXParseException:" + e.toString());
		}

		@Override
		public void warning(SAXParseException e) {
			Log.w("test", "XmlHandler recv SAXParseException:" + e.toString());
		}
	}
}
