package com.garsaza.rm;

import java.util.Vector;

// A stand-in for the repository library's result list (children, search hits, groups); it keeps
// the objects in memory, read from the repository folder when the list was made.

public class QueryVector extends Vector {
}
