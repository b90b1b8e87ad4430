/*
 * Shows one client's record card from the parcelable "client" argument. onCreateView first binds
 * the views, then fills them from the client's fields, hiding blank lines or showing placeholders.
 * The LMBClientCategorie, LMBCivilite, LMBFormeJuridique, LMBPays and LMBPaysEtat values are
 * fetched by id through MetaFront.getById, and each callback edits text set before its lookup
 * starts. Tapping the photo opens a camera app; onActivityResult shows the returned bitmap and
 * saves it for the client. Without a client argument, the views are neither bound nor filled.
 */
package fr.zalritia.rovercash.phone.ui.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.core.images.ImageClientUtils;
import fr.zalritia.core.model.LMBCivilite;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBClientCategorie;
import fr.zalritia.core.model.LMBFormeJuridique;
import fr.zalritia.core.model.LMBPays;
import fr.zalritia.core.model.LMBPaysEtat;
import fr.zalritia.rovercash.R;

import org.apache.commons.lang3.StringUtils;

public class FragmentDataClient extends Fragment
{

	/**
	 * Request code that onActivityResult checks to tell the camera result apart.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 1;

	private TextView clientName;
	private ImageView clientPhoto;
	private TextView clientOrga;
	private TextView clientCateg;
	private TextView clientPhone1;
	private TextView clientPhone2;
	private TextView clientMail;

	private TextView clientAddress1;
	private TextView clientAddress2;
	private TextView clientAddress3;

	private LMBClient client;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final ScrollView layout = (ScrollView) inflater.inflate(R.layout.p_lmb_fragment_fiche_client_data, container, false);
		Bundle bundle = getArguments();
		if (bundle != null && bundle.getParcelable("client") != null)
		{
			client = (LMBClient) bundle.getParcelable("client");
			// Binding must come first, because initFicheClientValues writes into these view
			// fields.
			initFicheClientContent(layout);
			initFicheClientValues();
		}
		return layout;
	}

	private void initFicheClientContent(View layout)
	{
		clientPhoto = (ImageView) layout.findViewById(R.id.client_photo);
		clientName = (TextView) layout.findViewById(R.id.client_name);
		clientOrga = (TextView) layout.findViewById(R.id.client_orga);
		clientCateg = (TextView) layout.findViewById(R.id.client_categ);
		clientPhone1 = (TextView) layout.findViewById(R.id.client_phone1);
		clientPhone2 = (TextView) layout.findViewById(R.id.client_phone2);
		clientMail = (TextView) layout.findViewById(R.id.client_mail);
		clientAddress1 = (TextView) layout.findViewById(R.id.client_address1);
		clientAddress2 = (TextView) layout.findViewById(R.id.client_address2);
		clientAddress3 = (TextView) layout.findViewById(R.id.client_address3);
	}

	private void initFicheClientValues()
	{
		if (client != null)
		{
			initFicheClientCategValue();

			clientName.setText(client.getDataAsString("nom_complet"));
			// Started only after the name is set, because the callback puts the "abrev" value in
			// front of the current name text.
			initFicheClientCiviliteValue();

			clientOrga.setText(client.getDataAsString("organisation_complet"));
			// Started after the organisation text is set, because the callback appends " (abrev)"
			// to it.
			initFicheClientOrgTypeValue();

			String tel1 = client.getDataAsString("tel1");
			String tel2 = client.getDataAsString("tel2");
			// Each number hides its own view when blank; for example, blank tel1 and "0601" for
			// tel2 hide phone1 and show phone2.
			if (StringUtils.isNotBlank(tel1))
			{
				clientPhone1.setText(tel1);
			} else
			{
				clientPhone1.setVisibility(View.GONE);
			}
			if (StringUtils.isNotBlank(tel2))
			{
				clientPhone2.setText(tel2);
			} else
			{
				clientPhone2.setVisibility(View.GONE);
			}
			// When both are blank, phone1 is shown again with a placeholder while phone2 stays
			// hidden.
			if (StringUtils.isBlank(tel1) && StringUtils.isBlank(tel2))
			{
				clientPhone1.setVisibility(View.VISIBLE);
				clientPhone1.setText(CommonsCore.getResourceString(R.string.acfh_tel_nothing));
			}

			if (StringUtils.isNotBlank(client.getDataAsString("mail")))
			{
				clientMail.setText(client.getDataAsString("mail"));
			} else
			{
				clientMail.setText(CommonsCore.getResourceString(R.string.acfh_mail_nothing));
			}

			String address = client.getDataAsString("adresse");
			String cp = client.getDataAsString("cp");
			String city = client.getDataAsString("ville");

			if (StringUtils.isNotBlank(address))
			{
				clientAddress1.setText(address.trim());
			} else
			{
				clientAddress1.setVisibility(View.GONE);
			}
			// Example: cp "75001" and city "Paris" give "75001 Paris"; a blank cp still leaves a
			// space before the city.
			if (StringUtils.isNotBlank(cp) || StringUtils.isNotBlank(city))
			{
				clientAddress2.setText(cp + " " + city.trim());
			} else
			{
				clientAddress2.setVisibility(View.GONE);
			}
			if (StringUtils.isBlank(address) && StringUtils.isBlank(cp) && StringUtils.isBlank(city))
			{
				clientAddress1.setVisibility(View.VISIBLE);
				clientAddress1.setText(CommonsCore.getResourceString(R.string.acfh_address_nothing));
			}

			// Whatever clientAddress3 holds gets the country label in front; if the country uses
			// states, the state is added in parentheses, so label "L" and state "S" give "L (S)".
			initFicheClientPaysValue();
			Bitmap bitmap = ImageClientUtils.getImageFromDevice(client);
			// The layout's image is replaced only when a stored bitmap is found.
			if (bitmap != null)
			{
				clientPhoto.setImageBitmap(bitmap);
			}

			clientPhoto.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// Without a camera app to handle the intent, the tap does nothing instead of
					// throwing ActivityNotFoundException.
					if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null)
					{
						startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
					}
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// With no output file requested, the camera app returns a small bitmap in the "data"
		// extra, which is read here.
		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK && data != null)
		{
			Bundle extras = data.getExtras();
			if (extras != null && extras.get("data") != null)
			{
				Bitmap imageBitmap = (Bitmap) extras.get("data");
				clientPhoto.setImageBitmap(imageBitmap);
				// The bitmap is shown first, then saved under the file name ImageClientUtils
				// derives from this client.
				ImageClientUtils.saveImageToExternalStorage(imageBitmap, ImageClientUtils.getImageFileName(client));
			}
		}
	}

	private void initFicheClientCiviliteValue()
	{
		long id_civ = client.getDataAsLong("id_civilite");
		MetaFront.getById(new LMBRequestOneCallback<LMBCivilite>()
		{

			@Override
			public void callback(LMBCivilite result)
			{
				String oldClientName = clientName.getText().toString();
				clientName.setText(result.getDataAsString("abrev") + " " + oldClientName);
			}
		}, LMBCivilite.class, id_civ);
	}

	private void initFicheClientPaysValue()
	{
		long id_pays = client.getDataAsLong("id_pays");
		MetaFront.getById(new LMBRequestOneCallback<LMBPays>()
		{

			@Override
			public void callback(LMBPays pays)
			{
				String oldAddress3 = clientAddress3.getText().toString();
				clientAddress3.setText(pays.getDataAsString("lib") + oldAddress3);
				// The state lookup runs only when use_etats is exactly 1, and only then is id_etat
				// read from the client.
				if (pays.getDataAsInt("use_etats") == 1)
				{
					long id_etat = client.getDataAsLong("id_etat");
					MetaFront.getById(new LMBRequestOneCallback<LMBPaysEtat>()
					{

						@Override
						public void callback(LMBPaysEtat result)
						{
							String oldAddress3 = clientAddress3.getText().toString();
							clientAddress3.setText(oldAddress3 + " (" + result.getDataAsString("lib") + ")");
						}
					}, LMBPaysEtat.class, id_etat);
				}
			}
		}, LMBPays.class, id_pays);

	}

	private void initFicheClientOrgTypeValue()
	{
		long id_org_type = client.getDataAsLong("id_forme_juridique");
		MetaFront.getById(new LMBRequestOneCallback<LMBFormeJuridique>()
		{

			@Override
			public void callback(LMBFormeJuridique result)
			{
				String oldOrgType = clientOrga.getText().toString();
				clientOrga.setText(oldOrgType + " (" + result.getDataAsString("abrev") + ")");
			}
		}, LMBFormeJuridique.class, id_org_type);
	}

	private void initFicheClientCategValue()
	{
		long id_categ = client.getDataAsLong("id_client_categorie");
		MetaFront.getById(new LMBRequestOneCallback<LMBClientCategorie>()
		{
			// Of the four lookups, only this one handles all three outcomes: no match shows a
			// placeholder, an error clears the field and a result shows its "lib".
			@Override
			public void onNothingFound()
			{
				clientCateg.setText(CommonsCore.getResourceString(R.string.acfh_categ_nothing));
			}

			@Override
			public void onError()
			{
				clientCateg.setText("");
			}

			@Override
			public void callback(LMBClientCategorie result)
			{
				clientCateg.setText(result.getDataAsString("lib"));

			}
		}, LMBClientCategorie.class, id_categ);
	}
}
