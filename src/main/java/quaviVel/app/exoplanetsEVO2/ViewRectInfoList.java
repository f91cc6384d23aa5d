/*
 * Pairs a rectangle in screen coordinates with an info text and can be packed into a Parcel. The
 * rectangle and text can be given directly or taken from a view: its drawing rect is shifted by
 * its on-screen location, and its help text is read when it is a ButtonHelp or ImageButtonHelp.
 * rectContains tests a touch point against the stored rect. The parcel carries only the four rect
 * edges and the text; the image flag is rebuilt from the text when reading.
 */
package quaviVel.app.exoplanetsEVO2;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

class ViewRectInfoList implements Parcelable {
    
    private String _infoText = "";
    private RectF _viewRect;
    /**
     * Set by setInfoText when the text contains "png" after its first character; nothing here sets
     * it back to false.
     */
    private Boolean _imageInfo = false;
    
    public ViewRectInfoList() {
        _viewRect = new RectF();
    }
    
    public ViewRectInfoList(Rect viewRect, String infoText) {
        _viewRect = new RectF(viewRect); 
        setInfoText(infoText);    
    }
    
    public ViewRectInfoList(RectF viewRect, String infoText) {
        Log.d(getClass().getName(), "constructor");
        // Keeps the caller's RectF object itself, so later changes to it show through; the Rect
        // overload copies instead.
        _viewRect = viewRect;
        setInfoText(infoText);
    }
    
    private ViewRectInfoList(Parcel parcel) {
        readFromParcel(parcel);
    }

    public int describeContents() {
        return 0;
    }
    
    public void writeToParcel(Parcel out, int flags) {
        // The write order, rect then text, must match readFromParcel.
        out.writeFloatArray(rectToParcel());
        out.writeString(_infoText);
    }
    
    private void readFromParcel(Parcel in) {
        parcelToRect(in.createFloatArray());
        setInfoText(in.readString());
    }
    
    public static final Parcelable.Creator<ViewRectInfoList> CREATOR 
            = new Parcelable.Creator<ViewRectInfoList>() {
          public ViewRectInfoList createFromParcel(Parcel in) {
              return new ViewRectInfoList(in);
          }
      
          public ViewRectInfoList[] newArray(int size) {
              return new ViewRectInfoList[size];
          }
      };
      
      public void setRect(RectF r) {
          _viewRect = r;
      }
      
      /**
       * Goes through the Rect overload of setRect, which copies into a new RectF.
       */
      public void setRectFromView(View v) {
          Rect r = getViewDrawRect(v);
          setRect(r);
      }
      
      public void setInfoTextFromButtonHelp(View v) {
          String helpText = getViewHelpText(v);
          setInfoText(helpText);
      }
      
      public void setRectAndTextFromButtonHelp(View v) {
          setInfoTextFromButtonHelp(v);
          setRectFromView(v);
      }
      
      public Boolean testImageInfo() {
          return _imageInfo;
      }
      
      public void setRect(Rect r) {
          _viewRect = new RectF(r);
      }
      
      public boolean rectContains(int x, int y) {
          return _viewRect.contains(x, y);
      }
      
      public boolean rectContains(float x, float y) {
          return _viewRect.contains(x, y);
      }
      
      public void setInfoText(String text) {
          // indexOf returns -1 when "png" is absent and 0 when the text starts with it, and
          // neither sets the flag; "help.png" gives 5 and marks image info.
          int idx = text.indexOf("png");
          if (idx > 0) {
              _imageInfo = true;              
          } 
          _infoText = text;
      }
      
      // order: bottom, left, right, top; an empty rect is stored as all -1
      private float[] rectToParcel() {
          float[] temp = new float[4];
          // An empty rect (width or height not positive) is written as all -1, which reads back as
          // a rect that is still empty because left equals right.
          if (!_viewRect.isEmpty()) {
              temp[0] = _viewRect.bottom;
              temp[1] = _viewRect.left;
              temp[2] = _viewRect.right;
              temp[3] = _viewRect.top;
          } else {
              temp[0] = -1f;
              temp[1] = -1f;
              temp[2] = -1f;
              temp[3] = -1f;
          }
          
          return temp;
      }
      
      private void parcelToRect(float[] temp) {
          // Reads in the same bottom, left, right, top order that rectToParcel writes; the fields
          // are assigned directly, so no sorting takes place.
          _viewRect = new RectF();
          _viewRect.bottom = temp[0];
          _viewRect.left = temp[1];
          _viewRect.right = temp[2];
          _viewRect.top = temp[3];
      }
      
      public final RectF getRectF() {
          return _viewRect;
      }
      
      public final String getInfoText() {
          return _infoText;
      }
      
      public Rect getViewDrawRect(View view) {
          // The drawing rect is in the view's own coordinates; offsetting it by
          // getLocationOnScreen moves it to the screen, e.g. an unscrolled 100×40 view at (20,
          // 300) gives 20,300 to 120,340.
          Rect r = new Rect();
          view.getDrawingRect(r);
          int[] location = new int[2];
          view.getLocationOnScreen(location);
          int x = location[0];
          int y = location[1];
          r.offset(x, y);
           
          return r;
      }
      
      public String getViewHelpText(View v) {
          
          String helpText = "";
         
          // Other views give ""; the ImageButtonHelp check runs second, so if both matched, its
          // text would win.
          if (v instanceof ButtonHelp) {
              ButtonHelp bh = (ButtonHelp)v;
              helpText = bh.getHelp();
          } 
          
          if (v instanceof ImageButtonHelp) {
              ImageButtonHelp ibh = (ImageButtonHelp)v;
              helpText = ibh.getHelp();
          }
          
          return helpText;
      }
      
      
      
      public float getLeft() {
          return _viewRect.left;
      }
      
      public float getRight() {
          return _viewRect.right;
      }
      
      public float getTop() {
          return _viewRect.top;
      }
      
      public float getBottom() {
          return _viewRect.bottom;
      }
    
}
