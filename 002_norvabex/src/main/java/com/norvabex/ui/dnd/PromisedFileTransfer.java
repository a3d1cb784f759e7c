package com.norvabex.ui.dnd;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TransferData;

/**
 * Recognizes drops of promised files. The transfer matches the promise types listed by
 * {@link FilePromises#readableTypes()} and yields the {@link #PROMISED} marker instead of data;
 * the files themselves are received through {@link FilePromises}. Where file promises are
 * unavailable there is no instance.
 */
public final class PromisedFileTransfer extends ByteArrayTransfer {

   /** Drop value on promised files; it is a marker, not data. */
   public static final Object PROMISED = new Object() {
      @Override
      public String toString() {
         return "PromisedFileTransfer.PROMISED";
      }
   };

   /**
    * Stays null where file promises are unavailable, so getInstance() may return null and callers
    * must check.
    */
   private static PromisedFileTransfer instance;

   public static synchronized PromisedFileTransfer getInstance() {
      if (instance == null && FilePromises.isAvailable()) {
         // The type list is read once, so this instance keeps the types it was built with even if
         // availability later turns false.
         instance = new PromisedFileTransfer(FilePromises.readableTypes());
      }
      return instance;
   }

   private final String[] typeNames;
   private final int[] typeIds;

   private PromisedFileTransfer(String[] typeNames) {
      this.typeNames = typeNames;
      this.typeIds = new int[typeNames.length];
      for (int i = 0; i < typeNames.length; i++) {
         // typeIds[i] is the registered id of typeNames[i]; both arrays keep the same order and
         // length.
         this.typeIds[i] = registerType(typeNames[i]);
      }
   }

   @Override
   protected int[] getTypeIds() {
      return typeIds.clone();
   }

   @Override
   protected String[] getTypeNames() {
      return typeNames.clone();
   }

   @Override
   public void javaToNative(Object object, TransferData transferData) {
      DND.error(DND.ERROR_INVALID_DATA); // never used as a drag source
   }

   @Override
   public Object nativeToJava(TransferData transferData) {
      // A supported type yields the marker, never bytes; the files arrive through
      // FilePromises.receive.
      return isSupportedType(transferData) ? PROMISED : null;
   }

}
