package com.renvilia.jdk.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of the packages the BeanGenerator generates beans into. A table's database comment
 * names the package that owns it. A package may depend on a parent package: it can also generate
 * beans for the parent's tables that its own tables reference.
 * <p>
 * The built-in hierarchy is jdk (comment "jdk") &lt;- suite ("suite") &lt;- ops ("ops"); further
 * packages are added with registerDependentChild.
 */
public class PackageHierarchy {

private static final Map<String, Package> PACKAGES_BY_COMMENT = new LinkedHashMap<String, Package>();

static {
	initializePackageHierarchy();
}

private PackageHierarchy() {
}

/**
 * Resets the registry to the built-in packages.
 */
public static synchronized void initializePackageHierarchy() {
	PACKAGES_BY_COMMENT.clear();
	Package jdk = new Package("com.renvilia.jdk", "jdk");
	Package suite = new Package("com.renvilia.suite", "suite");
	Package ops = new Package("com.renvilia.ops", "ops");
	registerDependentChild(jdk, null);
	registerDependentChild(suite, jdk);
	registerDependentChild(ops, suite);
}

/**
 * @return the package registered under the comment, or null if none is
 */
public static synchronized Package getPackageByComment(String comment) {
	return comment == null ? null : PACKAGES_BY_COMMENT.get(comment.trim());
}

/**
 * Registers child under its comment, depending on parent (null for a root package). A package
 * registered earlier under the same comment is replaced.
 */
public static synchronized void registerDependentChild(Package child, Package parent) {
	child.mParent = parent;
	PACKAGES_BY_COMMENT.put(child.mComment, child);
}

/**
 * A Java package (beans go into its "bean" subpackage) and the comment that names it in the
 * database.
 */
public static class Package {
	private final String mPackage;
	private final String mComment;
	private Package mParent;

	public Package(String packageName, String comment) {
		mPackage = packageName;
		mComment = comment;
	}

	public String getPackage() {
		return mPackage;
	}

	/**
	 * @return the package this one depends on, or null for a root package
	 */
	public Package getParent() {
		return mParent;
	}

	/**
	 * @return whether other is a (direct or indirect) parent of this package
	 */
	public boolean isPackageAncestor(Package other) {
		for (Package p = mParent; p != null; p = p.mParent) {
			if (p.equals(other)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Package && mPackage.equals(((Package) o).mPackage);
	}

	@Override
	public int hashCode() {
		return mPackage.hashCode();
	}

	@Override
	public String toString() {
		return mPackage;
	}
}

}
