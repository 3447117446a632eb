/*
 * A plain holder for one user's identity strings, password string and picture `Bitmap`, with no
 * behaviour.
 */
package net.dalneza.cbe.android.data.common;

import android.graphics.Bitmap;

public class UserInfo
{
    public String UserId;
    public String UserName;
    public String UserType;
    public String UserDept;
    public String Password;
    public Bitmap Picture;
}
