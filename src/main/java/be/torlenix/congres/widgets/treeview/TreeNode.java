package be.torlenix.congres.widgets.treeview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One node of a TreeView: a value, its children and whether they are shown. The root holds the
 * top level and is never shown itself; its children are level 1.
 */
public class TreeNode {

    public interface TreeNodeClickListener {
        void onClick(TreeNode node, Object value);
    }

    /**
     * Builds the view of one node; the tree makes one holder per node and tells it when the node
     * opens or closes.
     */
    public static abstract class BaseNodeViewHolder<E> {
        protected Context context;
        /**
         * The view createNodeView built, kept by the TreeView.
         */
        View view;

        public BaseNodeViewHolder(Context context) {
            this.context = context;
        }

        public abstract View createNodeView(TreeNode node, E value);

        public View getView() {
            return view;
        }

        public void toggle(boolean active) {
        }
    }

    private final Object value;
    private final List<TreeNode> children = new ArrayList<TreeNode>();
    private TreeNode parent;
    private boolean expanded;
    /**
     * Set by the TreeView once it has built the node's view.
     */
    BaseNodeViewHolder<?> viewHolder;
    ViewGroup childrenView;

    public TreeNode(Object value) {
        this.value = value;
    }

    public static TreeNode root() {
        return new TreeNode(null);
    }

    public void addChildren(Collection<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            node.parent = this;
            children.add(node);
        }
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public TreeNode getParent() {
        return parent;
    }

    public TreeNode getRoot() {
        TreeNode node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        return node;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public int getLevel() {
        int level = 0;
        for (TreeNode node = parent; node != null; node = node.parent) {
            level++;
        }
        return level;
    }

    public BaseNodeViewHolder<?> getViewHolder() {
        return viewHolder;
    }

    public Object getValue() {
        return value;
    }

    public boolean isExpanded() {
        return expanded;
    }

    void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
