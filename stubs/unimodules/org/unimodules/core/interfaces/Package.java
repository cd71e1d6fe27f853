// Stand-in for the unimodules Package: one Expo module package registered with the adapter.
package org.unimodules.core.interfaces;

public interface Package {
}
