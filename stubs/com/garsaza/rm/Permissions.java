package com.garsaza.rm;

// A stand-in for the repository library's permissions. It keeps the nine bits of the
// "permissions" key of an object's file, e.g. 111101100: owner, group, world, each read, write,
// execute ('1' set, anything else not).

public class Permissions {
	private String m_bits;

	Permissions(String bits) {
		m_bits = bits;
	}

	private boolean has(int i) {
		return m_bits.length() > i && m_bits.charAt(i) == '1';
	}

	public boolean hasOwnerReadPermission() { return has(0); }
	public boolean hasOwnerWritePermission() { return has(1); }
	public boolean hasOwnerExecutePermission() { return has(2); }
	public boolean hasGroupReadPermission() { return has(3); }
	public boolean hasGroupWritePermission() { return has(4); }
	public boolean hasGroupExecutePermission() { return has(5); }
	public boolean hasWorldReadPermission() { return has(6); }
	public boolean hasWorldWritePermission() { return has(7); }
	public boolean hasWorldExecutePermission() { return has(8); }
}
