/*
 * Wraps a multi-select tree that shows two levels of nodes, top rows and their children, and lets
 * rows be dragged out as their uid strings. treemap links each uid to its row. setItems rebuilds
 * the tree and the map, updateItem refreshes one row's children in place, and selectNode uses the
 * map to find, expand and select a row. The map has to be filled by setItems before the other two
 * can find anything.
 */
package de.evsania.qtafi.surveymanager.rap.pages;

import de.branolix.qtafi4.tree.TreeNode;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class QuestionTree {

	final Tree tree;
	/**
	 * Each row's data holds the same uid it is keyed by here; the methods below keep the two in
	 * step.
	 */
	Map<String, TreeItem> treemap = new HashMap<String, TreeItem>();
	
	
	public QuestionTree(Composite parent, int style) {

		// The style argument is ignored; the tree always gets these flags.
		tree = new Tree(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		tree.setLayout(new FillLayout());
		tree.setLinesVisible(true);

		DragSource ds = new DragSource(tree, DND.DROP_COPY | DND.DROP_MOVE);
		ds.setTransfer(EditorPage.types);
		ds.addDragListener(new DragSourceListener() {
			
			// Rows captured when the drag starts and read when the data is requested.
			TreeItem[] item = null;

			@Override
			public void dragStart(DragSourceEvent event) {
				event.doit = true;
				// With several rows selected, all of them are dragged. Otherwise only the row
				// under the pointer is dragged, even when another single row is selected, and that
				// row may be null over empty space.
				if (tree.getSelectionCount() > 1)
					item = tree.getSelection();
				else
					item = new TreeItem[] { tree.getItem(new Point(event.x, event.y)) };
			}

			@Override
			public void dragSetData(DragSourceEvent event) {
				
				if (item != null) {
					if (item.length != 1) {
						// multiple items are sent as one string joined by "@@"
						StringBuffer buf = new StringBuffer();
						for (int i = 0; i < item.length; i++) {
							buf.append(item[i].getData());
							if (i < item.length - 1) {
								buf.append("@@");
							}
						}
						event.data = buf.toString();
					} else { 
						// A single null row leaves event.data unset.
						if (item[0] != null)
							event.data = item[0].getData();
					}
				} else
					event.doit = false;
			}

			@Override
			public void dragFinished(DragSourceEvent event) {
			}
		});

	}
	
	/**
	 * Expanding the direct parent is enough to reveal any row in the two-level tree. An unknown
	 * uid only clears the selection.
	 */
	public void selectNode(String uid) {
		tree.deselectAll();
		TreeItem i = treemap.get(uid);
		if (i != null) {
			TreeItem pi =  i.getParentItem();
			if (pi != null)
				pi.setExpanded(true);
			i.setExpanded(true);			
			tree.select(i);
		}
	}

	public void setEnabled(boolean enabled) {
		tree.setEnabled(enabled);
		
	}	

	public void setLayoutData(Object data) {
		tree.setLayoutData(data);
	}

	public Tree getTree() {
		return tree;
	}

	public void addSelectionListener(SelectionListener sl) {
		tree.addSelectionListener(sl);
	}

	public void updateItem(TreeNode node) {

		System.out.println("update " + node);
		
		if (node == null) {
			return;
		}

		TreeItem item = treemap.get(node.uid);
		if (item == null){
			return;
		}

		item.setData(node.uid);
		item.setText(node.label);
		
		System.out.println("treeitem " + item);

		TreeItem childitems[] = item.getItems(); 
		// The rows' old uids leave treemap; the rows kept are entered again under their new uid.
		for (TreeItem it : childitems) {
			// Only entries that still point at this row are removed, so a uid that already maps to
			// another row is kept.
			if (treemap.get(it.getData()) == it)
				treemap.remove(it.getData());
		}
		// Existing rows are reused in order and extra children get new rows: 3 rows and 5 children
		// reuse 3 and add 2.
		int i = 0;
		for (TreeNode nn : node.getChildren()) {
			if (i < childitems.length) {		
				TreeItem it = childitems[i];
				treemap.put(nn.uid, it);
				it.setData(nn.uid);
				it.setText(nn.label);		
			} else {
				TreeItem q = new TreeItem(item, SWT.NONE);		
				treemap.put(nn.uid, q);
				q.setData(nn.uid);
				q.setText(nn.label);
			}
			i++;
		}	
		
		// Fewer children trims the surplus rows: 5 rows and 2 children leave 2.
		item.setItemCount(node.getChildren().size());
		
		
		System.out.println("setitem count " + node.getChildren().size());
		tree.update();
	}

	/**
	 * Builds exactly two levels; grandchildren of root's children get no rows and no map entries.
	 */
	public void setItems(TreeNode root) {

		tree.removeAll();
		treemap.clear();

		for (TreeNode n : root.getChildren()) {
			TreeItem page = new TreeItem(tree, SWT.NONE);
			treemap.put(n.uid, page);
			page.setData(n.uid);
			page.setText(n.label);
			for (TreeNode nn : n.getChildren()) {
				TreeItem q = new TreeItem(page, SWT.NONE);
				treemap.put(nn.uid, q);
				q.setData(nn.uid);
				q.setText(nn.label);
			}
		}

	}
}
