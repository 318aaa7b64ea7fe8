package de.evsania.qtafi.surveymanager.rap;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * The registered page contributions, looked up by their id, and the layout and image helpers the
 * pages share.
 */
public class UIPages implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final int MARGIN = 10;

	private final Map<String, UIPageContribution> contributions = new HashMap<String, UIPageContribution>();

	/**
	 * A later contribution with the same id replaces the earlier one.
	 */
	public void registerPage(UIPageContribution contribution) {
		contributions.put(contribution.getId(), contribution);
	}

	/**
	 * Returns null for an unknown or null id (a HashMap takes null as a key that is never put).
	 */
	public UIPageContribution getContribution(String id) {
		return contributions.get(id);
	}

	/**
	 * Creates the composite a page fills, as a new child of the center area. The title is shown
	 * by the header, not here.
	 */
	public static Composite initPage(String title, Composite centerArea) {
		Composite result = new Composite(centerArea, SWT.NONE);
		result.setLayout(new GridLayout());
		result.setLayoutData(createFillData());
		return result;
	}

	/**
	 * Loads the image at the given class path name, e.g. "resources/icons/0097-download.png".
	 * Returns null when the resource is absent.
	 */
	public static Image loadImage(Display display, String classPathName) {
		ClassLoader classLoader = UIPages.class.getClassLoader();
		InputStream inputStream = classLoader.getResourceAsStream(classPathName);
		Image result = null;
		if (inputStream != null) {
			try {
				result = new Image(display, inputStream);
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					// Nothing to do
				}
			}
		}
		return result;
	}

	/**
	 * Columns of equal width, no margins.
	 */
	public static GridLayout createMainLayout(int numColumns) {
		GridLayout result = new GridLayout(numColumns, true);
		result.marginWidth = 0;
		result.marginHeight = 0;
		return result;
	}

	public static GridData createFillData() {
		return new GridData(SWT.FILL, SWT.FILL, true, true);
	}

	/**
	 * Margins and spacing are 0 unless asked for.
	 */
	public static GridLayout createGridLayout(int numColumns, boolean makeColumnsEqualWidth, boolean setMargins,
			boolean setSpacing) {
		GridLayout result = new GridLayout(numColumns, makeColumnsEqualWidth);
		result.marginWidth = 0;
		result.marginHeight = 0;
		result.horizontalSpacing = 0;
		result.verticalSpacing = 0;
		if (setMargins) {
			result.marginWidth = MARGIN;
			result.marginHeight = MARGIN;
		}
		if (setSpacing) {
			result.horizontalSpacing = MARGIN;
			result.verticalSpacing = MARGIN;
		}
		return result;
	}
}
