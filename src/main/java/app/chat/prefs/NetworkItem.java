/*
 * Pairs an instant-messaging network number (1 to 4) with its localized label for the network
 * combo box. Equality compares only the number, so a new item can select the matching entry.
 */
package app.chat.prefs;

import com.uvc.utils.LocaleUtils;

class NetworkItem
{
    NetworkItem(int network)
    {
        this.network = network;
        // Any other number leaves label null, so toString returns null.
        if(network == 1)
            label = LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                                           "MSN_Network");
        else if(network == 2)
            label = LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                                           "AIM_Network");
        else if(network == 3)
            label = LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                                           "Jabber/XMPP");
        else if(network == 4)
            label = LocaleUtils.getString("Resources/Messenger/LocaleInfo",
                                           "Google_Talk_Network");
    }
    
    @Override
    public String toString()
    {
        return label;
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof NetworkItem))
            return false;
        // The label is left out of the comparison, and hashCode is not overridden.
        return this.network == ((NetworkItem) o).network;
    }
    
    int network;
    String label;
}
