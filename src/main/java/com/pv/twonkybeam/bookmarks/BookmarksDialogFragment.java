package com.pv.twonkybeam.bookmarks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pv.twonkybeam.R;
import com.pv.twonkybeam.log.Logger;

/**
 * This DialogFragment is the class which is used to create the add dialog,
 * delete dialog and the edit dialog.
 */
public class BookmarksDialogFragment extends DialogFragment {
    // Type of the bookmark dialogs to be loaded
    public enum BookmarksDialogType {
        UNKNOWN, DELETE, EDIT, ADD, ADD_VIDEO_BOOKMARK
    }

    // url - The URL of the site which needs to be bookmarked
    private final String url;
    // The position of the item that the dialog acts on
    private final int position;
    public static final String TAG = BookmarksDialogFragment.class.getSimpleName();

    private BookmarksDialogType type = BookmarksDialogType.UNKNOWN;
    private final BookmarkActionListener listener;
    private EditText bookmarkEditText;

    /**
     * Constructor having params as the type of dialog which needs to be created
     * and the listener which would handle the response.
     * 
     * @param type
     *            The type of the dialog, which needs to be created
     * @param position
     *            of the selected item which needs to be bookmarked
     * @param url
     *            url of the selected item which needs to be bookmarked
     * @param listener
     *            for the user response
     */
    public BookmarksDialogFragment(final BookmarksDialogType type, final int position, final String url,
            final BookmarkActionListener listener) {
        this.type = type;
        this.url = url;
        this.listener = listener;
        this.position = position;
    }

    /**
     * Used when the framework recreates the fragment. The listener is gone then, so the dialog
     * closes itself in onCreate instead of showing buttons that do nothing.
     */
    public BookmarksDialogFragment() {
        this(BookmarksDialogType.UNKNOWN, -1, null, null);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (type == BookmarksDialogType.UNKNOWN) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = null;
        switch (type) {
        case DELETE:
            dialog = createDeleteDialog();
            break;
        case EDIT:
            final AlertDialog alertDialog = (AlertDialog) createEditDialog();
            dialog = alertDialog;
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    if (TextUtils.isEmpty(bookmarkEditText.getText())) {
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                    bookmarkEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                            Logger.verbose(TAG, "onTextChanged");
                        }

                        @Override
                        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                            Logger.verbose(TAG, "beforeTextChanged");
                        }

                        @Override
                        public void afterTextChanged(final Editable s) {
                            Logger.verbose(TAG, "afterTextChanged");
                            if (s.length() == 0) {
                                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            } else {
                                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            }
                        }
                    });

                }
            });
            break;
        case ADD:
            final AlertDialog alertDialog2 = (AlertDialog) createAddDialog();
            dialog = alertDialog2;
            alertDialog2.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    if (TextUtils.isEmpty(bookmarkEditText.getText())) {
                        alertDialog2.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                    bookmarkEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                            Logger.verbose(TAG, "onTextChanged");
                        }

                        @Override
                        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                            Logger.verbose(TAG, "beforeTextChanged");
                        }

                        @Override
                        public void afterTextChanged(final Editable s) {
                            Logger.verbose(TAG, "afterTextChanged");
                            if (s.length() == 0) {
                                alertDialog2.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            } else {
                                alertDialog2.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            }
                        }
                    });

                }
            });
            break;
 
        case ADD_VIDEO_BOOKMARK:
            final AlertDialog alertDialog3 = (AlertDialog) createAddVideoBookmarkDialog();
            dialog = alertDialog3;
            alertDialog3.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    if (TextUtils.isEmpty(bookmarkEditText.getText())) {
                        alertDialog3.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                    bookmarkEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                            Logger.verbose(TAG, "onTextChanged");
                        }

                        @Override
                        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                            Logger.verbose(TAG, "beforeTextChanged");
                        }

                        @Override
                        public void afterTextChanged(final Editable s) {
                            Logger.verbose(TAG, "afterTextChanged");
                            if (s.length() == 0) {
                                alertDialog3.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            } else {
                                alertDialog3.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            }
                        }
                    });

                }
            });
            break;
        default:
            break;
        }
        return dialog;
    }

    /**
     * 
     * @return the delete dialog
     */
    private Dialog createDeleteDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.web_dlg_delete_bookmarks_dlg_title);
        builder.setMessage(getString(R.string.web_dlg_delete_bookmarks_dlg_message, url));
        builder.setPositiveButton(getString(R.string.btnDelete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (listener != null) {
                    listener.deleteBookmark(position, url);
                }
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.cancelDialog(position, url);
                }
                dialog.cancel();
            }
        });
        return builder.create();
    }

    /**
     * 
     * @return the edit dialog
     */
    private Dialog createEditDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.wizard_bookmark_edit_dialog, null);
        builder.setView(layout);

        final TextView bookmarkEditTextview = (TextView) layout.findViewById(R.id.bookmark_edit_text);
        bookmarkEditTextview.setText(getString(R.string.web_dlg_bookmarks_input_textview_title));
        bookmarkEditText = (EditText) layout.findViewById(R.id.bookmark_edit_field);
        bookmarkEditText.setText(url);
        builder.setTitle(getString(R.string.web_dlg_edit_bookmarks_dlg_title));
        builder.setPositiveButton(getString(R.string.btnSave), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (listener != null) {
                    listener.editBookmark(position, url, bookmarkEditText.getText().toString());
                }
                dialog.cancel();
            }
        });

        builder.setNegativeButton(getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.cancelDialog(position, url);
                }
                dialog.cancel();
            }
        });
        return builder.create();
    }

    /**
     * 
     * @return the add dialog
     */
    private Dialog createAddDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View bookmarkAddView = inflater.inflate(R.layout.add_bookmark_dialog, null);
        builder.setView(bookmarkAddView);
        bookmarkEditText = (EditText) bookmarkAddView.findViewById(R.id.bookmark_add_edttext);
        bookmarkEditText.setText(url);
        builder.setTitle(getString(R.string.web_dlg_add_site_bookmarks_dlg_title));
        builder.setPositiveButton(getString(R.string.web_dlg_add_site_bookmarks_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (listener != null) {
                    listener.addBookmark(position, bookmarkEditText.getText().toString());
                }
                dialog.cancel();
            }
        });
        String addText = getString(R.string.btnCancel);
        try {
            addText = getResources().getString(R.string.btnCancel);
        } catch (Resources.NotFoundException nfe) {
            Logger.error("createAddDialog", nfe.getMessage());
        }
        builder.setNegativeButton(addText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (listener != null) {
                    listener.cancelAdd(position, url);
                }
                dialog.cancel();
            }
        });
        return builder.create();
    }

    private Dialog createAddVideoBookmarkDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View bookmarkAddView = inflater.inflate(R.layout.add_bookmark_dialog, null);
        builder.setView(bookmarkAddView);
        bookmarkEditText = (EditText) bookmarkAddView.findViewById(R.id.bookmark_add_edttext);
        bookmarkEditText.setText(url);
        builder.setTitle(getString(R.string.web_add_video_bookmark_btn));
        builder.setPositiveButton(getString(R.string.web_dlg_add_site_bookmarks_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (listener != null) {
                    listener.addBookmark(position, bookmarkEditText.getText().toString());
                }
                dialog.cancel();
            }
        });

        String addText = getString(R.string.btnCancel);
        try {
            addText = getResources().getString(R.string.btnCancel);
        } catch (Resources.NotFoundException nfe) {
            Logger.error("createAddDialog", nfe.getMessage());
        }

        builder.setNegativeButton(addText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (listener != null) {
                    listener.cancelAdd(position, url);
                }
                dialog.cancel();
            }
        });
        return builder.create();
    }

    /**
     * This is the listener which needs to be implemented by the caller of this
     * fragment. It handles add, delete, edit and cancel operations.
     */
    public interface BookmarkActionListener {
        /**
         * Function which needs to be implemented, incase of deletion of the
         * item.
         * 
         * @param position
         *            The position of the item.
         * @param url
         *            URL of the selected bookmark.
         */
        void deleteBookmark(int position, String url);

        /**
         * Function which needs to be implemented, incase of cancelling a dialog
         * operation.
         * 
         * @param position
         *            The position of the item.
         * @param url
         *            URL of the selected bookmark.
         */
        void cancelDialog(int position, String url);

        /**
         * Function which needs to be implemented, incase of editing a bookmark
         * item.
         * 
         * @param position
         *            The position of the item.
         * @param url
         *            URL of the selected bookmark.
         * @param newUrl
         *            The edited URL of the bookmark.
         */
        void editBookmark(int position, String url, String newUrl);

        /**
         * Function which needs to be implemented, incase of canceling the
         * bookmarking of the selected item.
         * 
         * @param position
         *            The position of the item.
         * @param url
         *            URL of the item selected for bookmarking.
         */
        void cancelAdd(int position, String url);

        /**
         * Function which needs to be implemented, incase of adding a bookmark
         * item.
         * 
         * @param position
         *            The position of the item.
         * @param url
         *            URL entered for the new bookmark.
         */
        void addBookmark(int position, String url);
    }

}
