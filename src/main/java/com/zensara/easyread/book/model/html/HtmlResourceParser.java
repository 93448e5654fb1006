/*
 * Scans an HTML file for linked style sheets and images and records each one as a resource with a
 * local file name under a base directory. The constructor does all the work. It gets a reader,
 * either from a cleaned and re-serialized copy of the file or straight from the file, then walks
 * the tags with a pull parser. Callers then ask for all resources, only the CSS ones, their local
 * paths, or those whose local file is absent, which tells them what still has to be fetched.
 */
package com.zensara.easyread.book.model.html;

import com.zensara.easyread.book.model.xml.XmlParserUtil;
import com.zensara.easyread.util.fileutil.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.PrettyXmlSerializer;
import org.htmlcleaner.TagNode;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HtmlResourceParser
{
    /**
     * One found reference: url is the href as written, type is "css" or "img", and fileName is the
     * url's hashCode followed by fileExtendName.
     */
    public class HtmlResource
    {
        public String url;
        public String fileName;
        public String fileExtendName;
        public String type;
    }
    
    private String m_path;
    private List<HtmlResource> m_resources;
    
    /**
     * An IOException while reading leaves the reader null, so the parser ends with an empty
     * resource list.
     */
    public HtmlResourceParser(String path, String fileName, boolean doClean)
    {
        m_path = path;
        m_resources = new ArrayList<HtmlResource>();
        
        Reader reader = getReader(fileName, doClean);
        if(reader != null) {
            parse(reader);
        }
    }
    
    private Reader getReader(String fileName, boolean doClean)
    {
        Reader reader = null;
        
        try {
            if(doClean) {
                // Cleaning reads the file as UTF-8 and serializes the tag tree back to XML text,
                // so loose HTML can go through the XML pull parser.
                HtmlCleaner cleaner = new HtmlCleaner();
                TagNode node = cleaner.clean(new File(fileName), "UTF-8");
                String html = new PrettyXmlSerializer(
                        cleaner.getProperties(), "").getAsString(node);
                reader = new StringReader(html);
            } else {
                reader = XmlParserUtil.getXmlReader(fileName);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } 
        
        return reader;
    }
    
    private void parse(Reader reader)
    {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace handling is off, so getName returns tag names as written, and the
            // case-insensitive compares below match them.
            factory.setNamespaceAware(false);
            XmlPullParser xParser = factory.newPullParser();
            xParser.setInput(reader);

            int eventType = xParser.getEventType(); 
            while(eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG) {
                    String tagName = xParser.getName();
                    // Link and style tags count only when their type is text/css in any letter
                    // case; a non-empty href on either is recorded as a CSS resource.
                    if(tagName.compareToIgnoreCase("link") == 0 && 
                            XmlParserUtil.attribute(xParser, "type")
                                .compareToIgnoreCase("text/css") == 0){
                        String href = XmlParserUtil.attribute(xParser, "href");
                        if(href.length() > 0) {
                            addCssHref(href);
                        }
                    } else if(tagName.compareToIgnoreCase("style") == 0 && 
                            XmlParserUtil.attribute(xParser, "type")
                                .compareToIgnoreCase("text/css") == 0) {
                        String href = XmlParserUtil.attribute(xParser, "href");
                        if(href.length() > 0) {
                            addCssHref(href);
                        }
                    } else if(tagName.compareToIgnoreCase("img") == 0) {
                        // Images take src first and fall back to href; a tag with neither is
                        // skipped.
                        String href = XmlParserUtil.attribute(xParser, "src");
                        if(href.length() == 0) {
                            href = XmlParserUtil.attribute(xParser, "href");
                        }
                        if(href.length() > 0) {
                            addImgHref(href);
                        }
                    }
                }
                // A parse error stops the walk but keeps the resources found before it.
                eventType = xParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public List<String> resourceFileNames()
    {
        List<String> result = new ArrayList<String>();
        for(int i = 0; i < m_resources.size(); ++ i) {
            HtmlResource res = m_resources.get(i);
            // Each path joins m_path and the file name with a slash, in the order the tags
            // appeared.
            result.add(m_path + "/" + res.fileName);
        }
        return result;
    }

    public List<HtmlResource> resources()
    {
        return m_resources;
    }
    
    public List<HtmlResource> cssResources()
    {
        List<HtmlResource> result = new ArrayList<HtmlResource>();
        for(int i = 0; i < m_resources.size(); ++ i) {
            HtmlResource res = m_resources.get(i);
            if(res.type.equals("css")) {
                result.add(res);
            }
        }
        return result;
    }

    
    public List<HtmlResource> needDownloadResources()
    {
        List<HtmlResource> result = new ArrayList<HtmlResource>();
        for(int i = 0; i < m_resources.size(); ++ i) {
            HtmlResource res = m_resources.get(i);
            // A resource is listed only when no file exists at its local path, so ones already
            // saved are left out.
            if(!FileUtil.fileExist(m_path + "/" + res.fileName)) {
                result.add(res);
            }
        }
        return result;
    }

    private void addCssHref(String href)
    {
        HtmlResource resource = new HtmlResource();
        resource.url = href;
        resource.type = "css";
        resource.fileExtendName = "css"; 
        // For example, the href "a" has hashCode 97 and becomes "97.css". A hashCode can be
        // negative, giving names that start with a minus sign, and the same href seen twice yields
        // two entries with one file name.
        resource.fileName = String.valueOf(resource.url.hashCode()) + "." + 
                resource.fileExtendName;
        m_resources.add(resource);
    }

    private void addImgHref(String href)
    {
        HtmlResource resource = new HtmlResource();
        resource.url = href;
        resource.type = "img";
        int pos = href.lastIndexOf(".");
        // The extension is kept only when the last dot sits exactly four characters from the end.
        // "pic.png" (dot at 3, length 7) gives "png", while "photo.jpeg" (dot at 5, length 10) or
        // a name with no dot falls back to "jpg".
        if(pos > 0 && pos == href.length() - 4) {
            resource.fileExtendName = href.substring(pos + 1, pos + 4); 
        } else {
            resource.fileExtendName = "jpg";
        }
        resource.fileName = String.valueOf(resource.url.hashCode()) + "." + 
                resource.fileExtendName;
        m_resources.add(resource);
    }
}
