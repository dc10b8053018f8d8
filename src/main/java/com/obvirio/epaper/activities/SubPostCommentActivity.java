/*
 * Collects a comment for one interactive topic taken from the launching intent. It shows how many
 * of 140 characters remain, lets the user insert smiley text from a picker dialog, and posts the
 * comment in the background. onCreate calls initUI, which reads the topic and wires the text
 * watcher and one shared click listener. The post button starts a PostComment task that sends a
 * form-style POST and maps the parsed XML reply to one of four result codes. onPostExecute turns
 * that code into a toast and, in most cases, closes the screen.
 */
package com.obvirio.epaper.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.R;
import com.obvirio.epaper.common.InteractiveTopic;
import com.obvirio.epaper.log.Log;
import com.obvirio.epaper.net.NetworkRequest;
import com.obvirio.epaper.paper.PaperSubscribeManager;
import com.obvirio.epaper.util.SmileyParser;
import com.obvirio.epaper.util.ToastUtil;
import com.obvirio.epaper.xmlparser.IXmlParser;
import com.obvirio.epaper.xmlparser.ResponseTypeXmlParser;
import com.obvirio.epaper.xmlparser.data.XmlResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 此类实现发表评论的功能。
 */
public class SubPostCommentActivity extends Activity {

	// 分别定义发表评论的几种结果
	private final int POST_COMMENT_SUCCESS = 0;
	/**
	 * Codes 1 to 3 are the failure results of PostComment.doInBackground, and onPostExecute
	 * switches on all four codes, so each value must stay distinct.
	 */
	private final int POST_COMMENT_FAIL_NO_DATA = 1;
	private final int POST_COMMENT_FAIL_NETWORK_ERROR = 2;
	private final int POST_COMMENT_FAIL_PARSER_XML = 3;
	/**
	 * Used only by the text watcher to compute the remaining-character count shown under the
	 * input.
	 */
	private final int INPUT_LIMIT = 140;
	/* package */InteractiveTopic mTopic;
	/* package */TextView mPostCommentTips;
	/* package */EditText mPostCommentInput;

	/*
	 * 用来监听editText的变化，并显示剩余可输入字数。
	 */
	private final TextWatcher commentTextWatcher = new TextWatcher() {

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			onUserInteraction();
			// Counts the whole field rather than using the change arguments, so pasted text and
			// appended smiley text are counted too; for example, 150 characters gives -10, which
			// is then clamped to 0.
			int textCount = INPUT_LIMIT
					- mPostCommentInput.getText().length();
			if (textCount < 0) {
				textCount = 0;
			}
			// 把剩余可输入字数输出到控件中显示。
			mPostCommentTips.setText(String.format(getResources().getString(
					R.string.post_comment_tips), textCount));
		}

		public void afterTextChanged(Editable s) {
		}
	};
	private AlertDialog mSmileyDialog;

	/**
	 * 根据传进来的intent数据初始化UI。
	 */
	private void initUI() {
		setContentView(R.layout.post_comment_activity);
		Bundle extras = this.getIntent().getExtras();
		// 缺少话题数据时提示并退出
		try {
			// With no extras, extras is null and this call throws NullPointerException; with a
			// missing topic, getTopicTitle throws it instead, and both cases land in the catch.
			mTopic = (InteractiveTopic) extras
					.getSerializable("key_interact_topic_info");

			TextView topicTitle = (TextView) findViewById(R.id.sub_interact_header_textview);
			topicTitle.setText(mTopic.getTopicTitle());
		} catch (NullPointerException e) {
			ToastUtil.ToastShort(getBaseContext(), R.string.post_comment_exception);
			// finish() only schedules the close, so the view lookups and listener setup below
			// still run.
			finish();
		}

		mPostCommentTips = (TextView) findViewById(R.id.post_comment_tips);
		mPostCommentInput = (EditText) findViewById(R.id.post_comment_input);
		// The watcher writes to mPostCommentTips, so that view is looked up before the listener is
		// attached.
		mPostCommentInput.addTextChangedListener(commentTextWatcher);
		// One listener serves all three controls and dispatches on the view id.
		findViewById(R.id.comment_input_expression).setOnClickListener(onClickHandler);
		findViewById(R.id.btn_post_comment).setOnClickListener(onClickHandler);
		findViewById(R.id.btn_cancel_comment).setOnClickListener(
				onClickHandler);
	}

	/* package */View.OnClickListener onClickHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clicks from anything that is not a Button are logged and ignored, so each of the
			// three controls must be a Button for its branch to run.
			if (!(v instanceof Button)) {
				Log.w("The view be clicked is not button");
				return;
			}

			if (v.getId() == R.id.btn_post_comment) {
				String content = mPostCommentInput.getText().toString();
				// Result 2 is set before the post starts, so the caller sees 2 whenever the post
				// button was pressed, whatever the post's outcome; cancel sets 3.
				SubPostCommentActivity.this.setResult(2);
				// The raw text is passed unchecked; doInBackground rejects empty input.
				new PostComment(SubPostCommentActivity.this,
						SubPostCommentActivity.this)
						.execute(new String[] { content }); // 点击发表按钮时在后台发表评论。
			} else if (v.getId() == R.id.btn_cancel_comment) {
				// 取消发表评论
				setResult(3);
				finish();
			} else if (v.getId() == R.id.comment_input_expression) {
				showSmileyDialog();
			}
		}

	};

	/**
	 * Builds the smiley picker on the first call and caches it in mSmileyDialog, so later calls
	 * only show it again. Entries pair icons[i], names[i] and texts[i] by index, so the two string
	 * arrays must line up with the icon ids, and icons must be at least as long as names.
	 */
	final void showSmileyDialog() {
		if (mSmileyDialog == null) {

			final int[] icons = SmileyParser.DEFAULT_SMILEY_RES_IDS;
			final String[] names = this.getResources().getStringArray(
					R.array.emoji_chinese);
			final String[] texts = this.getResources().getStringArray(
					R.array.emoji_texts);

			final int N = names.length;

			List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();

			for (int i = 0; i < N; i++) {
				// We might have different ASCII for the same icon, skip it if
				// the icon is already added.
				boolean duplicate = false;
				// Keeps only the first occurrence of each icon id; for example, if indexes 2 and 5
				// share a drawable, index 5 is skipped and its text cannot be picked.
				for (int j = 0; j < i; j++) {
					if (icons[i] == icons[j]) {
						duplicate = true;
						break;
					}
				}
				if (duplicate) {
					continue;
				}

				Map<String, Object> entry = new HashMap<String, Object>();

				entry.put("icon", icons[i]);
				entry.put("name", names[i]);
				entry.put("text", texts[i]);

				entries.add(entry);
			}

			final SimpleAdapter adapter = new SimpleAdapter(
					this,
					entries,
					R.layout.smiley_menu_item, new String[] { "icon", "name",
							"text" }, new int[] { R.id.smiley_icon,
							R.id.smiley_name, R.id.smiley_text });

			// The "icon" value is a drawable resource id; the binder loads it into ImageViews and
			// returns false for text views so SimpleAdapter binds the name and text strings
			// itself.
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

				public boolean setViewValue(View view, Object data,
						String textRepresentation) {
					if (view instanceof ImageView) {
						Drawable img = getResources().getDrawable(
								((Integer) data).intValue());
						((ImageView) view).setImageDrawable(img);
						return true;
					}
					return false;
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(getString(R.string.menu_insert_smiley));

			builder.setCancelable(true);
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

				public final void onClick(DialogInterface dialog, int which) {
					// which is a position in the de-duplicated entries list, so the adapter item
					// supplies the text, and append adds it at the end of the field.
					HashMap<String, Object> map = (HashMap<String, Object>) adapter
							.getItem(which);
					// 把选中表情对应的文本追加到输入框
					mPostCommentInput.append((String) map.get("text"));
					dialog.dismiss();
				}
			});

			mSmileyDialog = builder.create();
		}

		mSmileyDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initUI();
	}

	/**
	 * 在后台发表评论的任务。
	 */
	class PostComment extends AsyncTask<String, Void, Integer> {

		/**
		 * The constructor shows the progress dialog on the calling thread before execute begins;
		 * its cancel listener does nothing, so dismissing the dialog does not stop the request.
		 */
		ProgressDialog pDialog = null;
		ConfigureManager mConfigureManager;
		PaperSubscribeManager mPaperSubscribeManager;

		public PostComment(SubPostCommentActivity activity, Context context) {
			mConfigureManager = new ConfigureManager(context);
			mPaperSubscribeManager = new PaperSubscribeManager(context);
			pDialog = new ProgressDialog(context);
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
				}

			});
			pDialog.setCancelable(true);
			pDialog.setMessage(getResources().getString(R.string.posting));
			pDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			String content = params[0];
			// Null or empty input returns before any network object is created.
			if (content == null || content.equals("")) {
				return POST_COMMENT_FAIL_NO_DATA;
			}

			NetworkRequest mNetworkRequest = new NetworkRequest(SubPostCommentActivity.this);

			InputStream inStream = null;
			try {
				// Any exception while gathering these values or sending the request, including a
				// null mTopic, is reported as a network error.
				String topicId = mTopic.getTopicId();
				String topicName = mTopic.getTopicTitle();
				String version = mConfigureManager.getVersion();
				String deviceID = mPaperSubscribeManager.getNewUID();

				StringBuilder urlBuilder = new StringBuilder();
				urlBuilder.append("http://msg.news-service.example/sjbmsg");
				urlBuilder.append("/mncp/iapwis/review.do");

				StringBuilder bodyBuilder = new StringBuilder();
				// The body is key=value pairs joined by &, with values appended as they are and
				// converted to bytes in the platform default charset.
				bodyBuilder.append("topicId=").append(topicId).append("&")
						.append("topicName=").append(topicName).append("&")
						.append("ver=").append(version).append("&")
						.append("did=").append(deviceID).append("&")
						.append("comment=").append(content);

				inStream = mNetworkRequest.buildConnectionPost(urlBuilder
						.toString(), bodyBuilder.toString().getBytes());
			} catch (Exception e) {
				e.printStackTrace();
				Log.w("Exception occurs when post comment");
				return POST_COMMENT_FAIL_NETWORK_ERROR;
			}

			if (inStream == null) {
				Log.w("Exception occurs when post comment");
				return POST_COMMENT_FAIL_NETWORK_ERROR;
			}

			// The stream is closed in the finally block whether parsing succeeds or throws.
			IXmlParser parser = new ResponseTypeXmlParser();
			XmlResponse response = null;
			try {
				response = (XmlResponse) parser.parse(inStream);
			} catch (Exception e) {
				Log.w("Parser the xml failure when post comment");
				return POST_COMMENT_FAIL_PARSER_XML;
			} finally {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (response == null) {
				Log.w("Parser the xml failure when post comment");
				return POST_COMMENT_FAIL_PARSER_XML;
			}

			// Success means the reply parsed and its result is 0; any other result is a failed
			// request.
			return response.getResponse_code() == 0 ? POST_COMMENT_SUCCESS : POST_COMMENT_FAIL_NETWORK_ERROR;
		}

		@Override
		protected void onCancelled() {
			// If the activity is already finishing, only a warning is logged; otherwise the
			// progress dialog is dismissed and the screen is closed.
			if (SubPostCommentActivity.this.isFinishing()) {
				Log.w(getClass().getName() + " is finishing.");
			} else {
				pDialog.dismiss();
				finish();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}

			// Empty input keeps the screen open so the user can type; success, network failure and
			// parse failure all finish the activity, and the parse case shows no toast.
			switch (result) {
			case POST_COMMENT_SUCCESS:
				ToastUtil.ToastShort(getBaseContext(), R.string.comment_sucess_toast);
				SubPostCommentActivity.this.finish();
				break;

			case POST_COMMENT_FAIL_NO_DATA:
				ToastUtil.ToastShort(getBaseContext(), R.string.comment_post_no_data_error);
				break;

			case POST_COMMENT_FAIL_NETWORK_ERROR:
				ToastUtil.ToastShort(getBaseContext(), R.string.request_network_error);
				SubPostCommentActivity.this.finish();
				break;

			case POST_COMMENT_FAIL_PARSER_XML:
				SubPostCommentActivity.this.finish();
				break;

			default:
				break;
			}

		}

	}
}
