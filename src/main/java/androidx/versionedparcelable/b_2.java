/*
 * Reads and writes versioned fields on an Android Parcel, with each field framed as a size int, a
 * field-id int, then its value. Writers call c to open a field; c first calls b() to patch the
 * size of the field opened before. Readers call b(id), which skips forward frame by frame until
 * that id is reached. Progress is kept in position, currentField and currentKey, so calls on one
 * instance must follow this order.
 */
package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

class b_2 extends VersionedParcel {
   private final SparseIntArray positions;
   private final Parcel parcel;
   private final int start;
   private final int end;
   private final String indent;
   private int currentKey;
   private int position;
   private int currentField;

   private b_2(Parcel parcel, int start, int end, String indent, i.a_2<String, Method> readCache, i.a_2<String, Method> writeCache, i.a_2<String, Class> parcelClassCache) {
      super(readCache, writeCache, parcelClassCache);
      this.positions = new SparseIntArray();
      this.currentKey = -1;
      this.position = 0;
      this.currentField = -1;
      this.parcel = parcel;
      this.start = start;
      this.end = end;
      this.position = start;
      this.indent = indent;
   }

   b_2(Parcel parcel) {
      this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new i.a_2(), new i.a_2(), new i.a_2());
   }

   @Override
   public boolean b(int targetId) {
      // Each pass reads the frame header at position and moves position on by its size to the next
      // frame, leaving the parcel just after the header, at the field's value.
      while(this.position < this.end) {
         if (this.currentField == targetId) {
            return true;
         }

         // Gives up once the current id is past the target, with ids compared as decimal text:
         // with currentField 4 and target 3, "4" sorts after "3", so it returns false.
         if (String.valueOf(this.currentField).compareTo(String.valueOf(targetId)) > 0) {
            return false;
         }

         this.parcel.setDataPosition(this.position);
         int size = this.parcel.readInt();
         this.currentField = this.parcel.readInt();
         this.position += size;
      }

      return this.currentField == targetId;
   }

   @Override
   public void c(int fieldId) {
      this.b();
      this.currentKey = fieldId;
      // Remembers where the frame starts; the 0 written next is a size placeholder that b() later
      // overwrites.
      this.positions.put(fieldId, this.parcel.dataPosition());
      this.a(0);
      this.a(fieldId);
   }

   @Override
   public void b() {
      if (this.currentKey >= 0) {
         int pos = this.positions.get(this.currentKey);
         int end = this.parcel.dataPosition();
         this.parcel.setDataPosition(pos);
         // The size is counted from the frame start, so it includes the size and id ints: a frame
         // holding one int comes to 12 bytes.
         this.parcel.writeInt(end - pos);
         this.parcel.setDataPosition(end);
      }

   }

   @Override
   protected VersionedParcel c() {
      // The child starts at the current data position and, once a frame has been read, ends at the
      // next frame; it shares this instance's method and class caches.
      return new b_2(this.parcel, this.parcel.dataPosition(), this.position == this.start ? this.end : this.position, this.indent + "  ", this.a, this.b, this.c);
   }

   @Override
   public void a(byte[] b) {
      if (b != null) {
         this.parcel.writeInt(b.length);
         this.parcel.writeByteArray(b);
      } else {
         // -1 marks a null array, which f() turns back into null.
         this.parcel.writeInt(-1);
      }

   }

   @Override
   public void a(int val) {
      this.parcel.writeInt(val);
   }

   @Override
   public void a(String val) {
      this.parcel.writeString(val);
   }

   @Override
   public void a(Parcelable val) {
      this.parcel.writeParcelable(val, 0);
   }

   @Override
   public void a(boolean val) {
      this.parcel.writeInt(val ? 1 : 0);
   }

   @Override
   protected void a(CharSequence val) {
      TextUtils.writeToParcel(val, this.parcel, 0);
   }

   @Override
   protected CharSequence g() {
      return (CharSequence)TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.parcel);
   }

   @Override
   public int d() {
      return this.parcel.readInt();
   }

   @Override
   public String e() {
      return this.parcel.readString();
   }

   @Override
   public byte[] f() {
      int len = this.parcel.readInt();
      if (len < 0) {
         return null;
      } else {
         byte[] bytes = new byte[len];
         this.parcel.readByteArray(bytes);
         return bytes;
      }
   }

   @Override
   public <T extends Parcelable> T h() {
      return (T)this.parcel.readParcelable(this.getClass().getClassLoader());
   }

   @Override
   public boolean i() {
      return this.parcel.readInt() != 0;
   }
}
