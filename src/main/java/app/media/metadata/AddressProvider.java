/*
 * Contract for objects that hold a settable Address and expose a coordinates array.
 */
package app.media.metadata;

import android.location.Address;

public interface AddressProvider {
  Address getAddress();
  void setAddress(Address address);
  double[] getCoordinates();
}
