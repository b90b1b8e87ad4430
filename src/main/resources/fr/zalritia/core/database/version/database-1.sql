CREATE TABLE entreprise_configurations (configuration_key TEXT PRIMARY KEY, configuration_value TEXT);
CREATE TABLE edi_messages_recu_queue (id INTEGER PRIMARY KEY, id_message INTEGER, date_created TEXT, ref_lmb TEXT, message TEXT, ref_type_msg TEXT, traited INTEGER, acquitted INTEGER);
CREATE TABLE edi_messages_envoie_queue (id INTEGER PRIMARY KEY, message TEXT, ref_type_msg TEXT, etat INTEGER, date_created TEXT, date_sent TEXT);
CREATE TABLE articles (id_article INTEGER PRIMARY KEY, lib TEXT, reference1 TEXT, reference2 TEXT, code_barre1 TEXT, code_barre2 TEXT, description TEXT, note_interne TEXT,
id_marque INTEGER, pu_ht NUMERIC, pu_ttc NUMERIC, tarif_nb_decimales INTEGER, liste_taxes_vente TEXT, pu_ht_barre NUMERIC, pu_ttc_barre NUMERIC, promo_type TEXT, gain_pts_fidelite NUMERIC,
pa_ht NUMERIC, pa_ttc NUMERIC, liste_taxes_achat TEXT, qte_nb_decimales INTEGER, id_valorisation INTEGER, gestion_stock TEXT, stock1 NUMERIC, stock2 NUMERIC, stock3 NUMERIC, stock4 NUMERIC, stock5 NUMERIC, stock1min NUMERIC,
liste_reappro TEXT, liste_composants TEXT, statut_declinaison INTEGER, id_declinaison_groupe INTEGER, statut_dispo TEXT, date_debut_dispo TEXT, date_fin_dispo TEXT, must_be_edited INTEGER, champs_externes TEXT, ref_erp TEXT);
CREATE TABLE articles_categories (id_article INTEGER, id_catalogue_categorie INTEGER, principal INTEGER);
CREATE TABLE articles_caracs (id_article INTEGER, id_carac INTEGER, valeur TEXT);
CREATE TABLE articles_tarifs (id_article INTEGER, id_tarif INTEGER, qte NUMERIC, pu_ht NUMERIC, pu_ttc NUMERIC, liste_taxes_vente TEXT);
CREATE TABLE articles_liaisons (id_article INTEGER, id_article2 INTEGER, id_article_liaison_type INTEGER);
CREATE TABLE articles_declinaisons_groupes (id_declinaison_groupe INTEGER PRIMARY KEY, id_article_parent INTEGER, criteres_declinaison TEXT);
CREATE TABLE articles_groupes_declinaisons_membres (id_declinaison_groupe INTEGER, id_article INTEGER, lib_champ TEXT, valeur TEXT);
CREATE TABLE articles_photos (id_article_photo INTEGER PRIMARY KEY, id_article INTEGER, url TEXT, fichier TEXT, statut TEXT);
CREATE TABLE articles_favoris (id_article INTEGER, ordre INTEGER);
CREATE TABLE articles_valorisation (id_article_valorisation INTEGER PRIMARY KEY, lib TEXT, abrev TEXT);
CREATE TABLE avis_articles (id_avis_article INTEGER PRIMARY KEY, id_client INTEGER, id_article INTEGER, date TEXT, titre TEXT, corps TEXT, note NUMERIC);
CREATE TABLE catalogue_categories (id_catalogue_categorie INTEGER PRIMARY KEY, lib TEXT, parent_id_catalogue_categorie INTEGER, arbre_gauche INTEGER, arbre_droit INTEGER, profondeur INTEGER, ordre_general INTEGER, actif TEXT);
CREATE TABLE catalogue_marques (id_marque INTEGER PRIMARY KEY, lib_marque TEXT, actif TEXT);
CREATE TABLE catalogue_liaisons_types (id_article_liaison_type INTEGER PRIMARY KEY, lib TEXT, ordre INTEGER);
CREATE TABLE caracs (id_carac INTEGER PRIMARY KEY, lib TEXT, type TEXT, unit TEXT, usage TEXT);
CREATE TABLE tarifs (id_tarif INTEGER PRIMARY KEY, lib_tarif TEXT);
CREATE TABLE taxes (id_taxe INTEGER PRIMARY KEY, ref_taxe TEXT, lib TEXT, abreviation TEXT, famille TEXT, codec_calcul TEXT, ordre_calcul INTEGER, active TEXT);
CREATE TABLE devises (id_devise INTEGER PRIMARY KEY, lib TEXT, libs TEXT, symbole TEXT, abrev TEXT, taux_change NUMERIC, active TEXT, symbole_is_after_price TEXT, nb_decimals INTEGER, billets TEXT, pieces TEXT);
CREATE TABLE reglements_modes (id_reglement_mode INTEGER PRIMARY KEY, ref_reglement_mode TEXT, lib TEXT, abrev TEXT, type TEXT, actif TEXT);
CREATE TABLE clients (id_client INTEGER PRIMARY KEY, nom_complet TEXT, id_civilite INTEGER, nom TEXT, prenom TEXT, organisation_complet TEXT, id_forme_juridique INTEGER, nom_organisation TEXT, siret TEXT,
id_client_categorie INTEGER, id_client_photo INTEGER, tel1 TEXT, tel2 TEXT, mail TEXT, adresse TEXT, cp TEXT, ville TEXT, id_etat INTEGER, id_pays INTEGER, numero_carte_fidelite TEXT, solde_points_fidelite NUMERIC,
encours_autorise NUMERIC, encours_consomme NUMERIC, encours_exigible NUMERIC, date_creation TEXT, date_modification TEXT, note TEXT, actif TEXT, solde_comptable NUMERIC, champs_externes TEXT, ref_interne TEXT,
type_client TEXT, ref_erp TEXT, id_tarif INTEGER, type_contact TEXT);
CREATE TABLE clients_caracs (id_client INTEGER, id_carac INTEGER, valeur TEXT);
CREATE TABLE clients_categories (id_client_categorie INTEGER PRIMARY KEY, lib TEXT, abrev TEXT);
CREATE TABLE clients_photos (id_client_photo INTEGER PRIMARY KEY, fichier TEXT);
CREATE TABLE clients_achats (id_client_achat INTEGER PRIMARY KEY, id_client INTEGER, date TEXT, lib_article TEXT, qte NUMERIC, pu_ht NUMERIC, pu_ttc NUMERIC, montant_ht NUMERIC, montant_ttc NUMERIC, id_doc INTEGER, ref_doc_erp TEXT, id_article INTEGER, type_doc TEXT);
CREATE TABLE clients_avoirs (id_client_avoir INTEGER PRIMARY KEY, id_client INTEGER, date TEXT, montant NUMERIC, lib_piece TEXT, statut INTEGER, id_doc INTEGER, type_doc TEXT);
CREATE TABLE client_fidelite_mouvements (id_fidelite_mouv INTEGER PRIMARY KEY, id_client INTEGER, qte_move NUMERIC, date TEXT, id_doc INTEGER, type_doc TEXT, commentaire TEXT, archive_calcul TEXT);
CREATE TABLE civilites (id_civilite INTEGER PRIMARY KEY, abrev TEXT, lib TEXT, categorie TEXT, actif TEXT);
CREATE TABLE annuaire_formes_juridiques (id_forme_juridique INTEGER PRIMARY KEY, ref_forme_juridique TEXT, lib_general TEXT, lib_forme_juridique TEXT, abrev TEXT, id_pays INTEGER, actif TEXT);
CREATE TABLE pays (id_pays INTEGER PRIMARY KEY, code_iso3 TEXT, lib TEXT, use_etats TEXT);
CREATE TABLE pays_etats (id_pays_etat INTEGER PRIMARY KEY, code_iso3 TEXT, lib TEXT, id_pays INTEGER);
CREATE TABLE villes (id_ville INTEGER PRIMARY KEY, id_pays INTEGER, code_postal TEXT, lib TEXT);
CREATE TABLE fournisseurs (id_fournisseur INTEGER PRIMARY KEY, nom_complet TEXT, id_civilite INTEGER, nom TEXT, prenom TEXT, organisation_complet TEXT, id_forme_juridique INTEGER, nom_organisation TEXT, siret TEXT,
id_fournisseur_categorie INTEGER, id_contact_photo INTEGER, tel1 TEXT, tel2 TEXT, mail TEXT, adresse TEXT, cp TEXT, ville TEXT, id_etat INTEGER, id_pays INTEGER, date_creation TEXT, date_modification TEXT, note TEXT,
actif TEXT, champs_externes TEXT, ref_erp TEXT);
CREATE TABLE fournisseurs_categories (id_fournisseur_categorie INTEGER PRIMARY KEY, lib TEXT, abrev TEXT);
CREATE TABLE vendeurs (id_vendeur INTEGER PRIMARY KEY, photo TEXT, pseudo TEXT, login TEXT, perm_admin_clients TEXT, perm_admin_articles TEXT, perm_remiser_ligne TEXT, perm_modifier_prix_ligne TEXT,
perm_modifier_ligne TEXT, perm_enregistrer_retour TEXT, perm_supprimer_ticket TEXT, perm_caisse_gestion TEXT, perm_remboursement_reglement TEXT, perm_statistiques_ca TEXT, perm_statistiques_marges TEXT,
perm_statistiques_ventes TEXT, perm_admin_config TEXT, perm_historique_ventes TEXT, configurations TEXT, ref_contact_externe TEXT, champs_externes TEXT, password TEXT, rapid_pass TEXT, actif TEXT);
CREATE TABLE caisses (id_caisse INTEGER PRIMARY KEY, lib TEXT, type_caisse TEXT, statut_caisse TEXT, tpe INTEGER);
CREATE TABLE caisse_controles (id_caisse_controle INTEGER PRIMARY KEY, id_caisse INTEGER, date TEXT, id_vendeur INTEGER, type_controle TEXT, detail_theorique TEXT, detail_controle TEXT, montant_erreur NUMERIC, commentaire TEXT);
CREATE TABLE caisse_mouvements (id_caisse_move INTEGER PRIMARY KEY, id_caisse INTEGER, date_move TEXT, id_reglement_mode INTEGER, montant NUMERIC, id_devise INTEGER, infos_supp TEXT, date_traitement TEXT,
id_caisse_controle INTEGER, id_doc INTEGER, type_doc TEXT);
CREATE TABLE ventes (id_vente INTEGER PRIMARY KEY, ref_ticket TEXT, ref_lmb TEXT, ref_externe_1 TEXT, id_vendeur INTEGER, id_client INTEGER, date_saisie TEXT, date_validation TEXT, vente_statut TEXT,
gain_points_fidelite NUMERIC, montant_ht NUMERIC, montant_ttc NUMERIC, detail_taxes TEXT, montant_reglements NUMERIC, detail_reglements TEXT, signature_base64 TEXT, note TEXT);
CREATE TABLE ventes_contenu (id_vente_contenu INTEGER PRIMARY KEY, id_vente INTEGER, id_article INTEGER, qte NUMERIC, lib TEXT, commentaire TEXT, pu_ht NUMERIC, pu_ttc NUMERIC, detail_taxes TEXT, detail_remises TEXT,
montant_ht NUMERIC, montant_ttc NUMERIC, gain_points_fidelite NUMERIC, montant_achat_ht NUMERIC, montant_achat_ttc NUMERIC);
CREATE TABLE devis (id_devis INTEGER PRIMARY KEY, ref_devis TEXT, ref_lmb TEXT, ref_externe_1 TEXT, id_vendeur INTEGER, id_client INTEGER, date_saisie TEXT, date_validation TEXT, devis_statut TEXT,
montant_ht NUMERIC, montant_ttc NUMERIC, detail_taxes TEXT, signature_base64 TEXT, note TEXT);
CREATE TABLE devis_contenu (id_devis_contenu INTEGER PRIMARY KEY, id_devis INTEGER, id_article INTEGER, qte NUMERIC, lib TEXT, commentaire TEXT, pu_ht NUMERIC, pu_ttc NUMERIC, detail_taxes TEXT, detail_remises TEXT,
montant_ht NUMERIC, montant_ttc NUMERIC, montant_achat_ht NUMERIC, montant_achat_ttc NUMERIC);
CREATE TABLE commandes (id_commande INTEGER PRIMARY KEY, ref_commande TEXT, ref_lmb TEXT, ref_externe_1 TEXT, id_vendeur INTEGER, id_client INTEGER, date_saisie TEXT, date_validation TEXT, date_livraison TEXT,
commande_statut TEXT, montant_ht NUMERIC, montant_ttc NUMERIC, detail_taxes TEXT, montant_reglements NUMERIC, detail_reglements TEXT, signature_base64 TEXT, note TEXT);
CREATE TABLE commandes_contenu (id_commande_contenu INTEGER PRIMARY KEY, id_commande INTEGER, id_article INTEGER, qte NUMERIC, qte_livree NUMERIC, lib TEXT, commentaire TEXT, pu_ht NUMERIC, pu_ttc NUMERIC,
detail_taxes TEXT, detail_remises TEXT, montant_ht NUMERIC, montant_ttc NUMERIC, montant_achat_ht NUMERIC, montant_achat_ttc NUMERIC);
CREATE TABLE blcs (id_blc INTEGER PRIMARY KEY, ref_blc TEXT, ref_lmb TEXT, ref_externe_1 TEXT, id_vendeur INTEGER, id_client INTEGER, date_saisie TEXT, date_validation TEXT, blc_statut TEXT,
montant_ht NUMERIC, montant_ttc NUMERIC, detail_taxes TEXT, montant_reglements NUMERIC, detail_reglements TEXT, signature_base64 TEXT, note TEXT);
CREATE TABLE blcs_contenu (id_blc_contenu INTEGER PRIMARY KEY, id_blc INTEGER, id_article INTEGER, qte_commandee NUMERIC, qte NUMERIC, lib TEXT, commentaire TEXT, pu_ht NUMERIC, pu_ttc NUMERIC,
detail_taxes TEXT, detail_remises TEXT, montant_ht NUMERIC, montant_ttc NUMERIC, montant_achat_ht NUMERIC, montant_achat_ttc NUMERIC);
CREATE TABLE doc_lines_infos (id_doc INTEGER, type_doc TEXT, info TEXT, commentaire TEXT);
CREATE TABLE liaisons_ventes_ventes (id_vente_source INTEGER, id_vente_cible INTEGER, id_liaison_type INTEGER, date_creation TEXT);
CREATE TABLE liaisons_commandes_blcs (id_commande INTEGER, id_blc INTEGER, id_liaison_type INTEGER, date_creation TEXT);
CREATE TABLE liaisons_devis_commandes (id_devis INTEGER, id_commande INTEGER, id_liaison_type INTEGER, date_creation TEXT);
