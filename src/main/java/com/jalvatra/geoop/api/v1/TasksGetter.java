/*
 * Reads one task element into a Task by storing each child element's text under the child's name.
 * The list element is "tasks" while each item is "task", which is why getRoot and ROOT differ.
 */
package com.jalvatra.geoop.api.v1;

import com.jalvatra.geoop.api.Task;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TasksGetter extends ApiGetter<Task> {
	private static final String ROOT = "task";

	private static final String XML_URI = "tasks.xml";

	public TasksGetter() {
		super(null, ROOT);
	}

	public static Task parse(KXmlParser parser)
			throws XmlPullParserException, IOException {
		Values taskValues = new Values();
		Task task = new Task(taskValues);
		String tag;
		parser.require(XmlPullParser.START_TAG, null, ROOT);
		// Each child must hold only text, because nextText cannot read nested elements. An empty
		// child leaves no key, because Values.put drops empty values.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			tag = parser.getName();
			taskValues.put(tag, parser.nextText());
		}
		parser.require(XmlPullParser.END_TAG, null, ROOT);
		return task;
	}

	@Override
	public Task getInstance(KXmlParser parser)
			throws XmlPullParserException, IOException {
		return parse(parser);
	}

	@Override
	public String getRoot() {
		return "tasks";
	}

	@Override
	public String getXmlUri() {
		return XML_URI;
	}

}
