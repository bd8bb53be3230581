/*
 * Turns the binary manifest of an installed package into indented XML text. The entry point makes
 * a throwaway instance that checks the package is installed and opens its manifest through the
 * target's own assets. It then walks the parser tokens into a string, resolving string-resource
 * attributes along the way. The text is kept only if its package attribute names the requested
 * package, and every failure returns null, not an exception.
 */
package com.obdator.engine.info;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.obdator.engine.common.EngineLog;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class ManifestExtractor {
	static String getManifestXmlAsString(Context context, String packageName, String filepath) {
		// the manifest is looked up by package name only; filepath is not used
		if(!TextUtils.isEmpty(packageName))
			return new ManifestExtractor().getManifest(context, packageName);
		return null;
	}
	
	private ManifestExtractor() {
	}

	private String getManifest(Context context, String packagename) {
		String xml = null;
		try {
			// For decoding AndroidManifest.xml
			if (isPackageInstalled(context, packagename)) {
				Resources res = context.getResources();
				AssetManager assetsManager = context.createPackageContext(packagename, 0).getAssets();
				// Pairs the target's assets with this app's display metrics and configuration so
				// getXMLText can look up the target's string resources.
				Resources apkRes = new Resources(assetsManager, res.getDisplayMetrics(), res.getConfiguration());
				XmlResourceParser parser = assetsManager.openXmlResourceParser("AndroidManifest.xml");
				String manifestXml = getXMLText(parser, apkRes);
				
				// only accept the manifest if it declares the requested package
				try {
					// (?s) lets .* cross the line breaks createIndent inserts; the quote before
					// the name is optional, the one after it required.
					if (manifestXml.matches("(?s).*package\\s*=\\s*\"?" + packagename + "\".*"))
						xml = manifestXml;
				} catch (Exception e) {
					// If evaluating the match throws, the extracted text is kept unchecked.
					xml = manifestXml;
				}
			}
		} catch (Exception ignore) {}
		
		// Reached with null when the package is not installed, the package attribute does not
		// match, or any step above threw.
		if (xml == null && packagename != null) {
			EngineLog.w("ManifestExtractor failed to extract manifest by package name: " + packagename);
		}
		
		return xml;
	}
	
	private boolean isPackageInstalled(Context ctx, String packageName) {
		boolean isInstalled = false;
		try {
			if (packageName != null) {
				ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
				isInstalled = true;
			}
		} catch (android.content.pm.PackageManager.NameNotFoundException ignore) {}
		return isInstalled;
	}
	
	private String getXMLText(XmlResourceParser xrp, Resources currentResources) {

		StringBuilder xml = new StringBuilder();

		try {

			int eventType = xrp.getEventType();
			String indent = "";
			int depth = 0;
			// Suppresses the line break before the first start tag so the output does not open
			// with an empty line.
			boolean needIndent = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {

					case XmlPullParser.CDSECT: {
						xml.append(indent);
						xml.append("<!CDATA[");
						xml.append(xrp.getText());
						xml.append("]]>");
						break;
					}

					case XmlPullParser.END_TAG: {
						// Decrement before appending: closing a second-level tag takes depth from
						// 2 to 1, giving indent "\r\n " so it lines up with its start tag.
						indent = createIndent(--depth);
						xml.append(indent);
						xml.append("</");
						xml.append(xrp.getName());
						xml.append(">");
						break;
					}

					case XmlPullParser.PROCESSING_INSTRUCTION: {
						xml.append(indent);
						xml.append("<?");
						xml.append(xrp.getText());
						xml.append("?>");
						break;
					}

					case XmlPullParser.START_TAG: {

						if (needIndent) {
							xml.append(indent);
						} else {
							needIndent = true;
						}

						// Depth rises after the tag is written, so its children and text get one
						// more space.
						indent = createIndent(++depth);
						xml.append("<");
						xml.append(xrp.getName());
						xml.append(getAttribs(" ", xrp, currentResources));
						xml.append(">");

						break;
					}

					case XmlPullParser.COMMENT: {
						xml.append(indent);
						xml.append("<!--");
						xml.append(xrp.getText());
						xml.append("-->");
						break;
					}

					case XmlPullParser.TEXT: {
						xml.append(indent);
						xml.append(xrp.getText());
						break;
					}

				}

				eventType = xrp.nextToken();

			}

		} catch (IOException | OutOfMemoryError | XmlPullParserException e) {
			// On a parse error or running out of memory, the text built so far is returned.
			e.printStackTrace();
		}

		return xml.toString();
	}

	/**
	 * Replaces "@" plus a decimal resource id with the string text when the id names a string
	 * resource; a non-numeric suffix, an unknown id or another resource type keeps the raw value.
	 */
	private String resolveValue(String value, Resources r) {
		if (value != null && value.startsWith("@") && r != null) {
			try {
				int i = Integer.parseInt(value.substring(1));
				String rType = r.getResourceTypeName(i);
				if (rType.equalsIgnoreCase("string"))
					value = r.getString(i);
			} catch (Exception ignore) {}
		}
		return value;
	}

	private CharSequence getAttribs(String separator, XmlResourceParser xrp, Resources r) {
		StringBuffer attribs = new StringBuffer();
		
		for (int i = 0; i < xrp.getAttributeCount(); i++) {
			attribs.append(separator);
			attribs.append(xrp.getAttributeName(i));
			attribs.append("=\"");
			attribs.append(resolveValue(xrp.getAttributeValue(i), r));
			attribs.append("\"");
		}
		return attribs;
	}
	
	/**
	 * A line break followed by one space per level, e.g. depth 2 gives "\r\n  "; zero or negative
	 * depth gives only the line break.
	 */
	private String createIndent(int depth) {
		StringBuilder indent = new StringBuilder();
		indent.append("\r\n");
		for (int i = 0; i < depth; ++i) {
			indent.append(" ");
		}
		return indent.toString();
	}
}
