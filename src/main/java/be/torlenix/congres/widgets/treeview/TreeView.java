/*
 * Builds the whole view tree at once in getView: a ScrollView around a vertical container holding
 * one view per top-level node. Each node view is a vertical layout with the holder's view above a
 * hidden container of its children, built recursively, so children exist even while closed.
 * Expanding and collapsing only switch that container's visibility and tell the holder. When the
 * root has children, a holder class with a public constructor taking a Context must be set before
 * getView.
 */
package be.torlenix.congres.widgets.treeview;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the nodes under a root as a scrollable tree. A node with children opens and closes when
 * clicked; every click is then passed to the node click listener. All node views are built with
 * the tree's view, each by its own view holder made from the default holder class; the children
 * of a node sit in a container that takes its padding from the container style.
 */
public class TreeView {
    /**
     * Read by index in createContainer: 0 to 3 give left, top, right and bottom padding.
     */
    private static final int[] CONTAINER_ATTRS = {
            android.R.attr.paddingLeft, android.R.attr.paddingTop,
            android.R.attr.paddingRight, android.R.attr.paddingBottom};

    private final Context context;
    private final TreeNode root;
    /**
     * 0 leaves the containers without padding.
     */
    private int containerStyle;
    private Class<? extends TreeNode.BaseNodeViewHolder> defaultViewHolder;
    private TreeNode.TreeNodeClickListener nodeClickListener;

    public TreeView(Context context, TreeNode root) {
        this.context = context;
        this.root = root;
    }

    public void setDefaultContainerStyle(int style) {
        containerStyle = style;
    }

    public void setDefaultViewHolder(Class<? extends TreeNode.BaseNodeViewHolder> viewHolder) {
        defaultViewHolder = viewHolder;
    }

    public void setDefaultNodeClickListener(TreeNode.TreeNodeClickListener listener) {
        nodeClickListener = listener;
    }

    public View getView() {
        ScrollView scrollView = new ScrollView(context);
        LinearLayout container = createContainer();
        // The root gets no view of its own; its children become the top rows.
        addChildViews(root, container);
        scrollView.addView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each call builds new views and points every node's holder and children container at the
        // newest ones.
        return scrollView;
    }

    public TreeNode getRoot() {
        return root;
    }

    /**
     * Every node under the given one, depth first, without the node itself.
     */
    public List<TreeNode> getAllNodes(TreeNode node) {
        // Each child comes before its own descendants: a root with A (holding A1) and B gives A,
        // A1, B.
        List<TreeNode> nodes = new ArrayList<TreeNode>();
        for (TreeNode child : node.getChildren()) {
            nodes.add(child);
            nodes.addAll(getAllNodes(child));
        }
        return nodes;
    }

    public void expandNode(TreeNode node) {
        node.setExpanded(true);
        // Before getView has run there is no container, but the flag is still set so
        // createNodeView opens the node later.
        if (node.childrenView != null) {
            node.childrenView.setVisibility(View.VISIBLE);
        }
        if (node.viewHolder != null) {
            node.viewHolder.toggle(true);
        }
    }

    public void collapseNode(TreeNode node, boolean includeSubnodes) {
        node.setExpanded(false);
        if (node.childrenView != null) {
            node.childrenView.setVisibility(View.GONE);
        }
        if (node.viewHolder != null) {
            node.viewHolder.toggle(false);
        }
        // Without includeSubnodes the children keep their own flags, so reopening shows them as
        // they were.
        if (includeSubnodes) {
            for (TreeNode child : node.getChildren()) {
                collapseNode(child, true);
            }
        }
    }

    private LinearLayout createContainer() {
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        if (containerStyle != 0) {
            // Attributes the style leaves out give 0 padding.
            TypedArray a = context.obtainStyledAttributes(containerStyle, CONTAINER_ATTRS);
            container.setPadding(a.getDimensionPixelSize(0, 0), a.getDimensionPixelSize(1, 0),
                    a.getDimensionPixelSize(2, 0), a.getDimensionPixelSize(3, 0));
            a.recycle();
        }
        return container;
    }

    private void addChildViews(TreeNode parent, ViewGroup container) {
        for (TreeNode child : parent.getChildren()) {
            container.addView(createNodeView(child));
        }
    }

    @SuppressWarnings("unchecked")
    private View createNodeView(final TreeNode node) {
        TreeNode.BaseNodeViewHolder<Object> holder;
        try {
            // One new holder per node, made through the public constructor that takes a Context.
            holder = defaultViewHolder.getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            throw new RuntimeException("Could not create the node view holder " + defaultViewHolder, e);
        }
        node.viewHolder = holder;

        LinearLayout nodeLayout = new LinearLayout(context);
        nodeLayout.setOrientation(LinearLayout.VERTICAL);
        View nodeView = holder.createNodeView(node, node.getValue());
        holder.view = nodeView;
        nodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves do not open or close; their clicks only go to the listener.
                if (!node.isLeaf()) {
                    if (node.isExpanded()) {
                        collapseNode(node, false);
                    } else {
                        expandNode(node);
                    }
                }
                // The listener runs after the toggle, so isExpanded already gives the new state.
                if (nodeClickListener != null) {
                    nodeClickListener.onClick(node, node.getValue());
                }
            }
        });
        nodeLayout.addView(nodeView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        node.childrenView = createContainer();
        // Children start hidden; the check below opens nodes already flagged, for instance by
        // expandNode before getView.
        node.childrenView.setVisibility(View.GONE);
        addChildViews(node, node.childrenView);
        nodeLayout.addView(node.childrenView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (node.isExpanded()) {
            expandNode(node);
        }
        return nodeLayout;
    }
}
