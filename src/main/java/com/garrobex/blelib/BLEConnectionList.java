/*
 * Tracks open BLEConnection objects in a SearchableList that the caller supplies. add keeps at
 * most one entry per address and per name: it closes and drops any old match before appending the
 * new connection. Lookups work by index, by name through the list's own search, and by address
 * without regard to case.
 */
package com.garrobex.blelib;

class BLEConnectionList {

        private SearchableList<BLEConnection> mList;

        BLEConnectionList(SearchableList<BLEConnection> list) {
            mList = list;
        }

        /**
         * Returns false and changes nothing when device is null; otherwise it returns the result
         * of the final append.
         */
        boolean add(BLEConnection device) {
            boolean result = false;
            if (device != null) {

                String srtAddr = device.getAddr();
                String strName = device.getName();

                for (int i = 0; i < mList.size(); i++) {

                    BLEConnection bleCon = mList.get(i);
                    // This match is exact and case-sensitive, unlike get_by_addr and remove. A
                    // match on either the address or the name replaces the old entry.
                    if(bleCon.getAddr().equals(srtAddr) || bleCon.getName().equals(strName)){
                        bleCon.close();
                        mList.remove(i);
                        // Steps the index back after a removal so the element that shifted into
                        // slot i is still checked. For example, with [A, B, C], removing A at i=0
                        // sets i to -1, and the next pass checks B at 0.
                        i--;
                        BLEService.gLogger.putt("BLEConnectionList. removed [%s] %s\n", srtAddr, strName);
                    }
                }

                result = mList.add(device);

                BLEService.gLogger.putt("BLEConnectionList.added:%s. Size=%d\n", srtAddr, mList.size());
            }

            return result;
        }

        BLEConnection get(int index) {
            // Checks only that index is non-negative and the list is non-empty; the upper bound is
            // left to mList.get.
            if ((index >= 0) && (mList.size() > 0)) {
                return mList.get(index);
            }
            return null;
        }

        /**
         * name must be non-null; an empty name returns null without searching.
         */
        BLEConnection get(String name) {
            if (name.contentEquals(""))
                return null;

            return mList.get(name);
        }

        /**
         * Linear scan; returns the first connection whose address matches, ignoring case, or null
         * for a null or empty address.
         */
        BLEConnection get_by_addr(String address) {

            if (null == address)
                return null;

            if (address.contentEquals(""))
                return null;

            for (int i = 0; i < mList.size(); i++) {

                BLEConnection mConn = mList.get(i);

                if (address.equalsIgnoreCase(mConn.getAddr()))
                    return mConn;
            }

            return null;
        }

        void clear() {
            mList.clear();
        }

        int size() {
            return mList.size();
        }

        /**
         * Removes only the first match, ignoring case, and does not close it, unlike add. Returns
         * false when no address matches.
         */
        boolean remove(String addr) {
            for (int i = 0; i < mList.size(); i++) {

                BLEConnection mConn = mList.get(i);

                if (addr.equalsIgnoreCase(mConn.getAddr())) {
                    return mList.remove(mConn);
                }
            }

            return false;
        }
    }
