package net.galnevan;

public class ZDefs {

	// separates the zenuids of a block's possessors; one regex-special character, split as "\\"+delim
	public static final String delim = "|";
}
