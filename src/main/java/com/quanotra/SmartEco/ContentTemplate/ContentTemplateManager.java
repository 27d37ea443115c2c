package com.quanotra.SmartEco.ContentTemplate;

import com.quanotra.SmartEco.Util.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Creates, updates and manages the template/provider/view set. 
 */
public class ContentTemplateManager {
	private static final String TAG = ContentTemplateManager.class.getSimpleName();

	public  static final String KEY_TEMPLATE      = "Template";
	public  static final String KEY_TEMPLATE_ID   = "Id";
	public  static final String KEY_TEMPLATE_VIEW = "View";
	public  static final String KEY_TEMPLATE_TYPE = "Type";
	public  static final String KEY_TEMPLATE_DATA = "Data";

	/**
	 * Created lazily inside the synchronized getInstance. The template list and the listener set
	 * are not synchronized.
	 */
	private static ContentTemplateManager mInstance = null;

	private ArrayList<TemplateHolder> mTemplateList = 
			new ArrayList<TemplateHolder>();
	private Set<ContentTemplateListener> mListenerList = 
			new HashSet<ContentTemplateListener>();

	/**
	 * Returns the singleton instance of this class.
	 * @return returns the singleton instance of this class.
	 */
	public static synchronized ContentTemplateManager getInstance()
	{
		if (mInstance == null)
			mInstance = new ContentTemplateManager();
		return mInstance;
	}

	public void updateContent(String content)
	{
		// Listeners are notified only on a successful parse. XML errors are thrown before the list
		// is swapped, so the previous templates stay in place.
		if (parse(content)) {
			for (ContentTemplateListener listener: mListenerList)
				listener.onContentTemplateChanged();
		}
	}

	/** Returns the number of templates */
	public int getTemplateCount()
	{
		return mTemplateList.size();
	}

	public List<TemplateHolder> getTemplates()
	{
		// Returns the live list. Each update assigns a new list, so a reference taken earlier
		// keeps the old templates.
		return mTemplateList;
	}

	/**
	 * Does the template list contain the given id?
	 * @param id the given id
	 * @return 'true' if the template list contains the given id, otherwise 'false'. 
	 */
	public boolean hasTemplateId(String id)
	{
		return getHolder(id) != null;
	}

	/** Returns the template id in a selected position */
	public String getTemplateId(int selectedPosition)
	{
		TemplateHolder holder = getHolder(selectedPosition);		
		return holder != null ? holder.getId() : null;
	}

	/** Returns the template activation status */
	public boolean isActive(String id)
	{
		TemplateHolder holder = getHolder(id);		
		return holder != null ? holder.isActive() : false;		
	}

	public boolean isActive(int selectedPosition)
	{
		TemplateHolder holder = getHolder(selectedPosition);		
		return holder != null ? holder.isActive() : false;		
	}

	/** Returns the type of a given template in a given position */
	public String getTemplateType(int selectedPosition)
	{
		TemplateHolder holder = getHolder(selectedPosition);		
		return holder != null ? holder.getType() : null;
	}

	/** Returns the type of a given template with a given id */
	public String getTemplateType(String id)
	{
		TemplateHolder holder = getHolder(id);		
		return holder != null ? holder.getType() : null;
	}

	/** Returns the data configuration */
	public CommonConfig getDataConfig(int selectedPosition)
	{
		TemplateHolder holder = getHolder(selectedPosition);		
		return holder != null ? holder.getDataConfig() : null;
	}

	/** Returns the view configuration */
	public CommonConfig getViewConfig(int selectedPosition)
	{
		TemplateHolder holder = getHolder(selectedPosition);		
		return holder != null ? holder.getViewConfig() : null;
	}

	public CommonConfig getTemplateConfig(int selectedPosition)
	{
		TemplateHolder holder = getHolder(selectedPosition);
		return holder != null ? holder.getTemplateConfig() : null;
	}

	public CommonConfig getTemplateConfig(String id)
	{
		TemplateHolder holder = getHolder(id);
		return holder != null ? holder.getTemplateConfig() : null;
	}

	public void addListener(ContentTemplateListener templateListener) 
	{
		mListenerList.add(templateListener);
	}

	public void removeListener(ContentTemplateListener templateListener) 
	{
		mListenerList.remove(templateListener);
	}

	private ContentTemplateManager()
	{		
	}

	/**
	 * Returns the template holder in a given position 
	 */
	private TemplateHolder getHolder(int selectedPosition)
	{
		// Out-of-range positions, including negative ones, yield null rather than throwing.
		if (selectedPosition >= 0 && selectedPosition < mTemplateList.size())
			return mTemplateList.get(selectedPosition);
		return null;
	}

	/**
	 * Returns the template holder with a given id 
	 */
	private TemplateHolder getHolder(String id)
	{
		// The id match ignores case, and the first match wins. A null id matches nothing.
		for (TemplateHolder holder: mTemplateList)
			if (holder.getId().equalsIgnoreCase(id))
				return holder;
		return null;
	}

	/** Parses the template XML and replaces the template list. */
	private boolean parse(String content) 
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		boolean result = false;
		
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Never resolve external entities
			db.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every external entity reference resolves to empty input, so parsing reads
					// nothing outside the given string.
					return new InputSource(new StringReader(""));
				}
			});
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(content));
			Document doc = db.parse(is);
			NodeList nodeList = doc.getElementsByTagName(KEY_TEMPLATE);
			
			// The old list is kept so that templates whose ids vanish from the new content can be
			// carried over.
			ArrayList<TemplateHolder> oldTemplateList = mTemplateList;
			mTemplateList = new ArrayList<TemplateHolder>();

			for (int ix=0; ix<nodeList.getLength(); ix++) {
				CommonConfig config = new CommonConfig(nodeList.item(ix));
				// Empty configs and invalid holders are dropped without logging.
				if (!config.isEmpty()) {
					TemplateHolder holder = new TemplateHolder(config);
					if (holder.isValid())
						mTemplateList.add(holder);
				}
			}

			Logger.d(TAG, "Parsed ContentTemplates with configuration for "
					+ mTemplateList.size() + " squares/providers");
			
			// Deactivate and keep previous templates that are missing
			// from the new data
			for (TemplateHolder holder: oldTemplateList)
			{
				// This check runs against the growing new list. An old id is carried over only if
				// it is absent, ignoring case. Of duplicate old ids, only the first is kept.
				// Carried-over holders come after all new ones. For example, new {A,B} and old
				// {B,C} give A, B, C(inactive).
				if (getHolder(holder.getId()) == null) 
				{
					// A carried-over holder stays inactive through later updates until content
					// with its id arrives again.
					holder.deactivate();
					mTemplateList.add(holder);
				}
			}
			result = true;
			
		} catch (ParserConfigurationException ex) {
			Logger.e(TAG, "XML parse error: " + ex.getMessage());
		} catch (SAXException ex) {
			Logger.e(TAG, "Bad XML file structure: " + ex.getMessage());
		} catch (IOException ex) {
			Logger.e(TAG, "I/O exeption: " + ex.getMessage());
		}
		
		return result;
	}

	public class TemplateHolder 
	{				
		private CommonConfig mConfig;
		private boolean mActive;
		
		public TemplateHolder(CommonConfig config) 
		{
			// Every holder starts active. Only parse() deactivates one.
			this.mActive = true;
			mConfig = config;
		}

		public boolean isValid()
		{
			// An id is always required. A type is required only when a View section exists. For
			// example, a template with Id and Data but no View and no Type is valid.
			return getId() != null && (getViewConfig() == null || getType() != null);
		}

		public boolean isActive()
		{
			return mActive;
		}

		public void deactivate()
		{
			mActive = false;
		}

		/** Returns the template id */
		public String getId()
		{
			return mConfig.getString(KEY_TEMPLATE_ID);
		}

		/** Returns the template type */
		public String getType()
		{
			return mConfig.getString(KEY_TEMPLATE_TYPE);
		}

		/** Returns the data configuration */
		public CommonConfig getDataConfig()
		{
			return mConfig.getConfig(KEY_TEMPLATE_DATA);
		}

		/** Returns the view configuration */
		public CommonConfig getViewConfig()
		{
			return mConfig.getConfig(KEY_TEMPLATE_VIEW);
		}

		/** Returns the complete configuration */
		public CommonConfig getTemplateConfig()
		{
			return mConfig;
		}
	}

	public interface ContentTemplateListener 
	{
		public void onContentTemplateChanged();
	}
}
