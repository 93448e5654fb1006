package com.zensara.easyread.book.model.epub;

import com.zensara.easyread.book.bookItem.Author;
import com.zensara.easyread.book.bookItem.Book;
import com.zensara.easyread.book.bookItem.Catalog;
import com.zensara.easyread.book.bookItem.CatalogItem;
import com.zensara.easyread.book.bookItem.Cover;
import com.zensara.easyread.book.bookItem.Publisher;
import com.zensara.easyread.book.datapage.DataPage;
import com.zensara.easyread.book.stylesheet.StyleSheetCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * An epub read from an already unpacked folder. Each linear spine item becomes a page, and all
 * pages share one style sheet cache.
 */
public class EpubBook implements Book {
	private String m_title;
	private Cover m_cover;
	private Author m_author;
	private Publisher m_publisher;
	private EpubOpfParser m_opfParser;
	private EpubNcxParser m_ncxParser;
	private List<EpubPage> m_pages;
	private Catalog m_catalog;
	private StyleSheetCache m_styleSheetCache;
	public EpubBook() {
		m_pages = new ArrayList<EpubPage>();
		m_catalog = new Catalog();
		m_styleSheetCache = new StyleSheetCache();
	}

	/**
	 * Open the epub file of the specified path, the method should be called after
	 * the constructor. The method will parse the EpubBook object by epub's file.
	 * @param path The path of epub book.
	 * @return success or not.
	 */
	public boolean open(String path) {
		boolean result = false;
		EpubContainerParser containerParser = new EpubContainerParser();
		if (containerParser.parse(path)) {
			// container.xml gives the OPF path relative to the book folder.
			String opfFileName = path + "/" + containerParser.opfPath();
			if (build(opfFileName)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Close the epub book, the method will release all the resource in the memory.
	 */
	public void close() {
		for (int i = 0; i < m_pages.size(); i++) {
			m_pages.get(i).close();
		}
		m_pages.clear();
		m_styleSheetCache.clear();
	}

	/**
	 * Get the title of the epub book.
	 * @return the title of the epub book.
	 */
	public String title() {
		return m_title;
	}

	/**
	 * Get the cover of the expub book.
	 * @return the cover of the expub book.
	 */
	public Cover cover() {
		return m_cover;
	}

	/**
	 * Get the author of the epub book.
	 * @return the author of epub book.
	 */
	public Author author() {
		return m_author;
	}

	public Publisher publisher() {
		return m_publisher;
	}

	public String language() {
		// Defaults to "en-US" until a parser has been built.
		return (m_opfParser != null) ? m_opfParser.language() : "en-US";
	}

	/**
	 * Get the catalog of the epub book.
	 * @return the catalog of the epub book.
	 */
	public Catalog catalog() {
		return m_catalog;
	}

	/**
	 * Get the count of the datapages of the epub book. For epub, a datapage is a 
	 * chapter of the book.
	 * @return the count of the datapage of the epub book.
	 */
	public int pageCount() {
		return m_pages.size();
	}

	/**
	 * Get a datapage by the specified index.
	 * @param index the index of the datapage.
	 * @return the specified datapage, or null if the index is out of range.
	 */
	public DataPage page(int index) {
		if ((index >= 0) && (index < m_pages.size())) {
			return m_pages.get(index);
		} else {
			return null;
		}
	}

	/**
	 * Get the index of the datapage of the link href.
	 * @param link the link of href, for example, Text/pgepub.xhtml#p31
	 * @return the index of the datapage, if no datapage is mateched, -1 should be return.
	 */
	public int pageIndex(String link) {
		String[] values = link.split("#");
		if (values.length > 0) {
			String fileName = values[0];
			List<String> itemIds = m_opfParser.linearItems();
			for (int i = 0; i < itemIds.size(); i++) {
				ManifestItem manifestItem = m_opfParser.itemById(itemIds.get(i));
				if (manifestItem != null) {
					String itemSrc = manifestItem.href();
					if (itemSrc.endsWith(fileName)) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	private boolean build(String opfFileName) {
		boolean result = false;
		m_opfParser = new EpubOpfParser(opfFileName);
		if (m_opfParser.isValid()) {
			m_title = m_opfParser.title();
			m_cover = new Cover(m_opfParser.coverFilePath(), m_opfParser.coverImageFath());
			m_publisher = new Publisher(m_opfParser.publisher());

			if (m_opfParser.ncxItem() != null) {
				// The NCX href is relative to the folder of the OPF file.
				String ncxPath = opfFileName.substring(0, opfFileName.lastIndexOf("/"));
				String ncxFileName = ncxPath + "/" + m_opfParser.ncxItem().href();
				m_ncxParser = new EpubNcxParser(ncxFileName);
			}

			String author = "";
			if (m_ncxParser != null) {
				m_catalog.setItems(m_ncxParser.catalogItems());
				author = m_ncxParser.author();
			}
			// The NCX author takes priority. The OPF creator is used when there is no NCX or its
			// author is empty.
			if (author.length() > 0) {
				m_author = new Author(author);
			} else {
				m_author = new Author(m_opfParser.creator());
			}
			
			List<String> itemIds = m_opfParser.linearItems();
			for (int i = 0; i < itemIds.size(); i++) {
				String itemId = itemIds.get(i);
				ManifestItem manifestItem = m_opfParser.itemById(itemId);
				if (manifestItem != null) {
					String itemSrc = manifestItem.href();
					EpubPage page = new EpubPage(itemId, itemSrc, m_title, m_opfParser);
					page.setStyleSheetCache(m_styleSheetCache);
					// The page keeps its spine position i as its index, even when earlier items
					// were skipped.
					page.setIndex(i);
					m_pages.add(page);
				}
			}

			initCatalogDataPageIndex();
			result = true;
		}
		return result;
	}

	/**
	 * Each catalog entry points to the page of its file. Only the first entry reaching a page, in
	 * traverse order, sets that page's title.
	 */
	private void initCatalogDataPageIndex() {
		Set<EpubPage> pages = new HashSet<EpubPage>();
		Collection<CatalogItem> catalogItems = m_catalog.traverse();
		Iterator<CatalogItem> ite = catalogItems.iterator();
		while (ite.hasNext()) {
			CatalogItem catalogItem = ite.next();
			EpubPage page = getDataPageBySrc(catalogItem.srcWithoutAnchor());
			if (page != null) {
				catalogItem.setDataPageIndex(page.index());
				if (!pages.contains(page)) {
					page.setTitle(catalogItem.title());
					pages.add(page);
				}
			}
		}
	}

	private EpubPage getDataPageBySrc(String src) {
		for (int i = 0; i < m_pages.size(); i++) {
			if (src.compareTo(m_pages.get(i).src()) == 0) {
				return m_pages.get(i);
			}
		}
		return null;
	}
}
